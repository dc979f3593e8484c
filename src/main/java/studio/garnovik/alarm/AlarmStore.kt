package studio.garnovik.alarm

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 本地存储：整份 AppData 以 JSON 存在 SharedPreferences 里。 */
class AlarmStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("xunshan_data", Context.MODE_PRIVATE)

    /** 已保存的数据；新安装或数据读不出时给默认数据。 */
    fun load(): AppData = prefs.getString(KEY, null)?.let { fromJsonString(it) } ?: Defaults.defaultData()

    fun save(data: AppData) {
        prefs.edit().putString(KEY, toJsonString(data)).commit()
    }

    fun toJsonString(data: AppData): String = JSONObject()
        .put("groups", JSONArray(data.groups.map { groupJson(it) }))
        .put("alarms", JSONArray(data.alarms.map { alarmJson(it) }))
        .put("exceptions", JSONArray(data.exceptions.map {
            JSONObject().put("id", it.id).put("alarmId", it.alarmId).put("timeId", it.timeId).put("date", it.date).put("kind", it.kind)
        }))
        .put("tombstones", JSONArray(data.tombstones.map {
            JSONObject().put("id", it.id).put("kind", it.kind).put("deletedAt", it.deletedAt)
        }))
        .put("settings", settingsJson(data.settings))
        .toString()

    /** 读不出的文本返回 null。 */
    fun fromJsonString(text: String): AppData? = runCatching {
        val obj = JSONObject(text)
        AppData(
            groups = obj.getJSONArray("groups").objects().map { groupFrom(it) },
            alarms = obj.getJSONArray("alarms").objects().map { alarmFrom(it) },
            exceptions = obj.optJSONArray("exceptions").objects().map {
                AlarmException(it.getString("id"), it.getString("alarmId"), it.getString("timeId"), it.getString("date"), it.optString("kind", "skip"))
            },
            tombstones = obj.optJSONArray("tombstones").objects().map {
                Tombstone(it.getString("id"), it.getString("kind"), it.getLong("deletedAt"))
            },
            settings = obj.optJSONObject("settings")?.let { settingsFrom(it) } ?: AppSettings(),
        )
    }.getOrNull()

    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun groupJson(g: AlarmGroup) = JSONObject()
        .put("id", g.id).put("name", g.name).put("enabled", g.enabled).put("colorIndex", g.colorIndex)
        .put("colorHex", g.colorHex).put("cardColorHex", g.cardColorHex).put("updatedAt", g.updatedAt)
        .put("createdAt", g.createdAt).put("compact", g.compact)

    private fun groupFrom(o: JSONObject) = AlarmGroup(
        id = o.getString("id"), name = o.getString("name"), enabled = o.optBoolean("enabled", true),
        colorIndex = o.optInt("colorIndex"), colorHex = o.optString("colorHex"), cardColorHex = o.optString("cardColorHex"),
        updatedAt = o.optLong("updatedAt"), createdAt = o.optLong("createdAt"), compact = o.optBoolean("compact"),
    )

    private fun alarmJson(a: Alarm) = JSONObject()
        .put("id", a.id).put("groupId", a.groupId).put("name", a.name)
        .put("times", JSONArray(a.times.map { timeJson(it) }))
        .put("enabled", a.enabled).put("cycleWeeks", a.cycleWeeks).put("anchorMonday", a.anchorMonday)
        .put("pattern", JSONArray(a.pattern)).put("holidayWork", a.holidayWork)
        .put("ringDurationSec", a.ringDurationSec).put("snoozeMin", a.snoozeMin).put("weather", a.weather)
        .put("sound", a.sound).put("intervalDays", a.intervalDays).put("oneShotDate", a.oneShotDate)
        .put("cardColorHex", a.cardColorHex).put("updatedAt", a.updatedAt).put("createdAt", a.createdAt)

    private fun alarmFrom(o: JSONObject): Alarm {
        val pattern = o.getJSONArray("pattern")
        return Alarm(
            id = o.getString("id"), groupId = o.optString("groupId"), name = o.getString("name"),
            times = o.getJSONArray("times").objects().map { timeFrom(it) },
            enabled = o.optBoolean("enabled", true), cycleWeeks = o.optInt("cycleWeeks", 2),
            anchorMonday = o.getString("anchorMonday"),
            pattern = (0 until pattern.length()).map { pattern.getBoolean(it) },
            holidayWork = o.optBoolean("holidayWork", true), ringDurationSec = o.optInt("ringDurationSec", 60),
            snoozeMin = o.optInt("snoozeMin", 5), weather = o.optBoolean("weather"), sound = o.optString("sound", "晨间"),
            intervalDays = o.optInt("intervalDays"), oneShotDate = o.optString("oneShotDate"),
            cardColorHex = o.optString("cardColorHex"), updatedAt = o.optLong("updatedAt"), createdAt = o.optLong("createdAt"),
        )
    }

    private fun timeJson(t: AlarmTimeSpec) = JSONObject()
        .put("id", t.id).put("hour", t.hour).put("minute", t.minute).put("label", t.label).put("enabled", t.enabled)
        .put("note", t.note).put("sound", t.sound).put("ringDurationSec", t.ringDurationSec).put("snoozeMin", t.snoozeMin)

    private fun timeFrom(o: JSONObject) = AlarmTimeSpec(
        id = o.getString("id"), hour = o.getInt("hour"), minute = o.getInt("minute"), label = o.optString("label"),
        enabled = o.optBoolean("enabled", true), note = o.optString("note"), sound = o.optString("sound"),
        ringDurationSec = o.optInt("ringDurationSec"), snoozeMin = o.optInt("snoozeMin"),
    )

    private fun settingsJson(s: AppSettings) = JSONObject()
        .put("themeId", s.themeId).put("showNewAlarmButton", s.showNewAlarmButton).put("autoSortAlarms", s.autoSortAlarms)
        .put("showStatusIcon", s.showStatusIcon).put("saveToastEnabled", s.saveToastEnabled).put("updatePrompt", s.updatePrompt)
        .put("autoSaveMode", s.autoSaveMode).put("guardEnabled", s.guardEnabled).put("hideKeepAliveWarning", s.hideKeepAliveWarning)
        .put("fullScreenRing", s.fullScreenRing).put("notifCountdown", s.notifCountdown).put("updatedAt", s.updatedAt)

    private fun settingsFrom(o: JSONObject) = AppSettings().let { d ->
        AppSettings(
            themeId = o.optString("themeId", d.themeId),
            showNewAlarmButton = o.optBoolean("showNewAlarmButton", d.showNewAlarmButton),
            autoSortAlarms = o.optBoolean("autoSortAlarms", d.autoSortAlarms),
            showStatusIcon = o.optBoolean("showStatusIcon", d.showStatusIcon),
            saveToastEnabled = o.optBoolean("saveToastEnabled", d.saveToastEnabled),
            updatePrompt = o.optString("updatePrompt", d.updatePrompt),
            autoSaveMode = o.optString("autoSaveMode", d.autoSaveMode),
            guardEnabled = o.optBoolean("guardEnabled", d.guardEnabled),
            hideKeepAliveWarning = o.optBoolean("hideKeepAliveWarning", d.hideKeepAliveWarning),
            fullScreenRing = o.optBoolean("fullScreenRing", d.fullScreenRing),
            notifCountdown = o.optBoolean("notifCountdown", d.notifCountdown),
            updatedAt = o.optLong("updatedAt", d.updatedAt),
        )
    }

    private companion object {
        const val KEY = "data"
    }
}
