/*
 * Holds per-year tables of holidays and make-up workdays, keyed by ISO date text, filled from
 * three tiers: a SharedPreferences cache, bundled asset JSON and remote sources. preload fills the
 * in-memory map for the current and next year without network. info and hasData read only that
 * map, so info returns null until preload or refresh has loaded the year. refresh runs on the IO
 * dispatcher, tries each remote fetcher in order, and on success replaces the year in memory and
 * rewrites the cache. Per-year timestamps in the same preferences file hold a successful update
 * for seven days and make a failed attempt wait six hours.
 */
package studio.garnovik.alarm

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object HolidayRepository {
    private const val PREFS = "holiday_cache_v1"
    private const val KEY_PREFIX = "data_"
    private const val UPDATED_PREFIX = "updated_"
    private const val ATTEMPT_PREFIX = "attempt_"
    /**
     * 7 days = 604,800,000 ms, the minimum age of a successful update before that year is fetched
     * again.
     */
    private const val REFRESH_MS = 7L * 24 * 60 * 60 * 1000
    /**
     * 6 hours = 21,600,000 ms, the minimum spacing between attempts, so failing sources are not
     * queried on every call.
     */
    private const val RETRY_MS = 6L * 60 * 60 * 1000

    /**
     * Maps a year to a date-string→info table; a year is absent until loaded, and preload and
     * refresh both skip empty results, so a stored table is never empty.
     */
    private val memory = mutableMapOf<Int, Map<String, HolidayInfo>>()

    /** 载入今明两年数据：优先本地缓存，缺失时退回内置 assets。 */
    @Synchronized
    fun preload(context: Context) {
        val year = LocalDate.now().year
        for (item in year..year + 1) {
            // Years already in memory, including ones filled by refresh, are kept, so preload does
            // not overwrite newer remote data.
            if (memory.containsKey(item)) continue
            val cached = readCache(context, item)
            // An empty or unparseable cache falls through to the bundled asset; if both fail, the
            // year stays absent.
            if (!cached.isNullOrEmpty()) {
                memory[item] = cached
            } else {
                val asset = readAsset(context, item)
                if (!asset.isNullOrEmpty()) memory[item] = asset
            }
        }
    }

    @Synchronized
    fun info(date: LocalDate): HolidayInfo? = memory[date.year]?.get(date.toString())

    @Synchronized
    fun hasData(year: Int): Boolean = !memory[year].isNullOrEmpty()

    /** 依次尝试各远程数据源更新指定年份（默认今明两年）；有任一年份更新则返回 true。 */
    suspend fun refresh(context: Context, years: List<Int>? = null): Boolean = withContext(Dispatchers.IO) {
        // With no list given, a call in 2025 targets 2025 and 2026.
        val target = years ?: LocalDate.now().year.let { listOf(it, it + 1) }
        var changed = false
        for (item in target) {
            if (!shouldRefresh(context, item)) continue
            // Recorded before fetching, so a failed fetch still starts the six-hour retry wait.
            markAttempt(context, item)
            // Each fetcher returns null on any error or empty result, so the elvis chain moves to
            // the next source and the first non-empty map wins.
            val remote = fetchJieJiaRi(item) ?: fetchApisbo(item) ?: fetchHolidayCn(item)
            if (!remote.isNullOrEmpty()) {
                synchronized(this@HolidayRepository) { memory[item] = remote }
                // Only a successful fetch reaches saveCache, which also stamps the updated time
                // that shouldRefresh checks.
                saveCache(context, item, remote)
                changed = true
            }
        }
        changed
    }

    // 成功更新后 7 天内不再刷新；失败后至少间隔 6 小时再重试
    private fun shouldRefresh(context: Context, year: Int): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val updated = prefs.getLong(UPDATED_PREFIX + year, 0L)
        val attempt = prefs.getLong(ATTEMPT_PREFIX + year, 0L)
        // Missing timestamps read as 0, so a year never updated or attempted is due at once; e.g.
        // updated 8 days ago and attempted 2 hours ago gives false, while attempted 7 hours ago
        // gives true.
        if (now - updated < REFRESH_MS) return false
        return now - attempt >= RETRY_MS
    }

    private fun markAttempt(context: Context, year: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(ATTEMPT_PREFIX + year, System.currentTimeMillis())
            .apply()
    }

    private fun readCache(context: Context, year: Int): Map<String, HolidayInfo>? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PREFIX + year, null) ?: return null
        return runCatching {
            val obj = JSONObject(raw)
            buildMap {
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Entries that aren't objects are skipped; any parse error makes the whole
                    // cache read null.
                    val item = obj.optJSONObject(key) ?: continue
                    put(
                        key,
                        HolidayInfo(
                            date = key,
                            name = item.optString("name", ""),
                            isOffDay = item.optBoolean("off", false)
                        )
                    )
                }
            }
        }.getOrNull()
    }

    private fun saveCache(context: Context, year: Int, data: Map<String, HolidayInfo>) {
        val obj = JSONObject()
        // Each date is stored as an object with "name" and "off", the shape readCache reads back.
        data.forEach { (key, info) ->
            obj.put(key, JSONObject().put("name", info.name).put("off", info.isOffDay))
        }
        // Data and the updated stamp are written in one edit.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PREFIX + year, obj.toString())
            .putLong(UPDATED_PREFIX + year, System.currentTimeMillis())
            .apply()
    }

    private fun readAsset(context: Context, year: Int): Map<String, HolidayInfo>? = runCatching {
        // Bundled files share the layout parsed by parseHolidayCn; a missing file throws and
        // becomes null.
        parseHolidayCn(context.assets.open("holidays/$year.json").bufferedReader().use { it.readText() })
    }.getOrNull()

    private fun fetchJieJiaRi(year: Int): Map<String, HolidayInfo>? = runCatching {
        val raw = httpGet("https://api.jiejiariapi.com/v1/holidays/$year")
        val obj = JSONObject(raw)
        buildMap {
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val item = obj.optJSONObject(key) ?: continue
                // The map key is the top-level object key, while HolidayInfo.date prefers the
                // inner date field and falls back to that key.
                val date = item.optString("date", key)
                put(
                    key,
                    HolidayInfo(
                        date = date,
                        name = item.optString("name", ""),
                        isOffDay = item.optBoolean("isOffDay", false)
                    )
                )
            }
        }.takeIf { it.isNotEmpty() }
    }.getOrNull()

    private fun fetchApisbo(year: Int): Map<String, HolidayInfo>? = runCatching {
        val raw = httpGet("https://api.apisbo.com/holidays/year/$year")
        val obj = JSONObject(raw)
        // A code other than 0, or a missing data array, counts as failure, so the chain moves on.
        if (obj.optInt("code", -1) != 0) return@runCatching null
        val data = obj.optJSONArray("data") ?: return@runCatching null
        buildMap {
            for (i in 0 until data.length()) {
                // getJSONObject throws on a non-object element, which discards the whole year
                // through runCatching.
                val item = data.getJSONObject(i)
                val date = item.optString("date", "")
                if (date.isBlank()) continue
                // Only type "holiday" marks an off day; every other type is stored with isOffDay
                // false.
                put(
                    date,
                    HolidayInfo(
                        date = date,
                        name = item.optString("name", ""),
                        isOffDay = item.optString("type", "") == "holiday"
                    )
                )
            }
        }.takeIf { it.isNotEmpty() }
    }.getOrNull()

    private fun fetchHolidayCn(year: Int): Map<String, HolidayInfo>? {
        val urls = listOf(
            "https://raw.githubusercontent.com/NateScarlet/holiday-cn/master/$year.json",
            "https://cdn.jsdelivr.net/gh/NateScarlet/holiday-cn@master/$year.json"
        )
        // Two mirrors of the same data are tried in order; the first non-empty parse is returned.
        for (url in urls) {
            val parsed = runCatching { parseHolidayCn(httpGet(url)) }.getOrNull()
            if (!parsed.isNullOrEmpty()) return parsed
        }
        return null
    }

    private fun parseHolidayCn(raw: String): Map<String, HolidayInfo>? = runCatching {
        val obj = JSONObject(raw)
        // A body without a days array yields null rather than an empty map.
        val days = obj.optJSONArray("days") ?: return@runCatching null
        buildMap {
            for (i in 0 until days.length()) {
                val item = days.getJSONObject(i)
                val date = item.optString("date", "")
                if (date.isBlank()) continue
                put(
                    date,
                    HolidayInfo(
                        date = date,
                        name = item.optString("name", ""),
                        isOffDay = item.optBoolean("isOffDay", false)
                    )
                )
            }
        }.takeIf { it.isNotEmpty() }
    }.getOrNull()

    private fun httpGet(url: String): String {
        val connection = (URL(Endpoints.url(url)).openConnection() as HttpURLConnection).apply {
            // 8-second connect and read limits keep one stalled source from holding up the rest of
            // the chain.
            connectTimeout = 8000
            readTimeout = 8000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "XunshanAlarm/0.0.9")
        }
        return try {
            val code = connection.responseCode
            // On a non-2xx code the error body is still read and closed before the throw, and
            // finally disconnects in every case; callers' runCatching turns the exception into
            // null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            text
        } finally {
            connection.disconnect()
        }
    }
}
