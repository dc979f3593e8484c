/*
 * Runs the in-app update flow: check() fetches a JSON manifest and returns an UpdateInfo only when
 * its versionCode is higher than the installed one, download() queues the APK with the system
 * DownloadManager, polls it while publishing progress to downloadProgress, and verifies the
 * SHA-256 before returning the file, and install() hands that file to the system installer.
 * download() also saves the download id, expected hash, file name and version in
 * SharedPreferences. observePending() and onDownloadComplete() read those values back, so progress
 * can be restored and the file verified again and offered through a notification when the polling
 * coroutine is no longer running.
 */
package studio.garnovik.alarm

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** 应用内更新：拉 update.json（HTTPS）→ 对比 versionCode → 下载 apk 校验 sha256 → 安装。 */
object UpdateManager {
    const val UPDATE_URL = "https://updates.example/update.json"
    /**
     * These preference keys are the only link between download() and the later observePending()
     * and onDownloadComplete() calls; all four keys are written together for each new download.
     */
    private const val PREFS = "app_update"
    private const val KEY_ID = "download_id"
    private const val KEY_SHA = "sha256"
    private const val KEY_FILE = "file_name"
    private const val KEY_VERSION = "version_name"
    private const val CHANNEL_ID = "app_update"

    /** 下载进度；null 表示当前没有下载进度 */
    val downloadProgress = MutableStateFlow<DownloadProgress?>(null)

    /**
     * Resets the UI state to "no download in progress"; observePending() only restores progress
     * while the value is null.
     */
    fun clearProgress() {
        downloadProgress.value = null
    }

    /** 拉清单，比对版本，返回较新者或 null（已是最新）。 */
    suspend fun check(context: Context): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
        // Any network, HTTP-status or JSON error, and the error() calls below, end up as
        // Result.failure rather than being thrown to the caller.
        runCatching {
            val body = httpGet(UPDATE_URL)
            val json = JSONObject(body)
            val remote = json.optInt("versionCode", 0)
            // A missing or non-newer versionCode yields success(null), meaning up to date; the URL
            // and hash are only validated for a real update.
            if (remote <= currentVersionCode(context)) return@runCatching null
            val url = json.optString("apkUrl", "")
            if (!url.startsWith("https://")) error("更新地址必须是 HTTPS")
            // The hash is lowercased first, so an uppercase hex digest in the manifest still
            // passes the 64-character lowercase check and matches the format sha256() produces.
            val sha = json.optString("sha256", "").lowercase()
            if (!Regex("^[0-9a-f]{64}$").matches(sha)) {
                error("更新包缺少 SHA-256")
            }
            UpdateInfo(
                versionCode = remote,
                versionName = json.optString("versionName", remote.toString()),
                apkUrl = url,
                sha256 = sha,
                changelog = json.optString("changelog", "修复问题并优化体验"),
                force = json.optBoolean("force", false),
            )
        }
    }

    /** 是否允许本应用安装未知来源。 */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** 跳到“允许此来源安装”授权页。 */
    fun openInstallSettings(context: Context) {
        // Failure to open the settings screen is ignored; callers have already decided to abort.
        runCatching {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /** 用系统 DownloadManager 下载并校验。未授权“安装未知应用”时先引导授权，不下载。 */
    suspend fun download(context: Context, info: UpdateInfo): Result<File> =
        withContext(Dispatchers.IO) {
            // Checks the install permission before downloading, so no APK is fetched that the app
            // could not install; the toast and the settings screen need the main thread.
            if (!canInstall(context)) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "请先允许“安装未知应用”，再点更新", Toast.LENGTH_LONG).show()
                    openInstallSettings(context)
                }
                return@withContext Result.failure(IllegalStateException("未允许安装未知应用"))
            }
            // Early returns inside this block produce Result<Result<File>>; getOrElse at the end
            // unwraps it, and an exception becomes a plain failure.
            runCatching {
                val dm = context.getSystemService(DownloadManager::class.java)
                    ?: return@runCatching Result.failure<File>(IllegalStateException("下载服务不可用"))
                val fileName = "xunshan-${info.versionName}.apk"
                // Removes any leftover file with the same name from an earlier attempt at this
                // version, so the file checked by name later is this download's output.
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { File(it, fileName).delete() }

                val request = DownloadManager.Request(Uri.parse(Endpoints.url(info.apkUrl)))
                    .setTitle("巡山闹钟 ${info.versionName}")
                    .setDescription("正在下载更新")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                    .setDestinationInExternalFilesDir(
                        context,
                        Environment.DIRECTORY_DOWNLOADS,
                        fileName,
                    )
                // The enqueued id and the expected hash are persisted right away. apply() writes
                // in the background, and the broadcast path in onDownloadComplete() can still
                // verify the file if this coroutine is cancelled.
                val downloadId = dm.enqueue(request)
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_ID, downloadId)
                    .putString(KEY_SHA, info.sha256)
                    .putString(KEY_FILE, fileName)
                    .putString(KEY_VERSION, info.versionName)
                    .apply()

                // 轮询下载进度，供 UI 显示；超时放弃进度（但下载本身仍在系统服务中完成）
                val deadline = System.currentTimeMillis() + 5 * 60_000L
                downloadProgress.value = DownloadProgress(info.versionName, 0)
                // Short wait before the first query, then one query every 500 ms in the else
                // branch below.
                delay(500)
                while (true) {
                    val snap = downloadSnapshot(dm, downloadId)
                    // A query that finds no row, for example a removed task, is treated the same
                    // as a failed download.
                    val st = snap?.first ?: DownloadManager.STATUS_FAILED
                    if (st == DownloadManager.STATUS_RUNNING || st == DownloadManager.STATUS_PAUSED) {
                        val total = snap?.third ?: 0L
                        val soFar = snap?.second ?: 0L
                        // Example: 3,500,000 of 7,000,000 bytes gives 50. The value is capped at
                        // 99 so that 100 only appears after hash verification, and -1 marks an
                        // unknown total size.
                        val percent = if (total > 0) {
                            (soFar * 100 / total).toInt().coerceIn(0, 99)
                        } else {
                            -1
                        }
                        downloadProgress.value = DownloadProgress(info.versionName, percent)
                    }
                    when (st) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // Rebuilds the same path that was passed to
                            // setDestinationInExternalFilesDir, rather than using the URI reported
                            // by DownloadManager.
                            val downloaded = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                ?.let { File(it, fileName) }
                            if (downloaded == null || !downloaded.exists()) {
                                downloadProgress.value = DownloadProgress(
                                    info.versionName,
                                    0,
                                    failed = true,
                                    error = "更新包不存在",
                                )
                                return@runCatching Result.failure<File>(
                                    IllegalStateException("更新包不存在"),
                                )
                            }
                            // A hash mismatch deletes the file, so a corrupt or substituted APK is
                            // never returned or installed.
                            if (!sha256(downloaded).equals(info.sha256, ignoreCase = true)) {
                                downloaded.delete()
                                downloadProgress.value = DownloadProgress(
                                    info.versionName,
                                    0,
                                    failed = true,
                                    error = "更新包校验失败",
                                )
                                return@runCatching Result.failure<File>(
                                    IllegalStateException("更新包校验失败"),
                                )
                            }
                            // The only success exit: progress is set to 100 with done = true, and
                            // the verified file is returned.
                            downloadProgress.value =
                                DownloadProgress(info.versionName, 100, done = true)
                            return@runCatching Result.success(downloaded)
                        }
                        DownloadManager.STATUS_FAILED -> {
                            downloadProgress.value =
                                DownloadProgress(info.versionName, 0, failed = true, error = "下载失败")
                            return@runCatching Result.failure<File>(IllegalStateException("下载失败"))
                        }
                        else -> {
                            // Pending and other non-terminal states land here, and so do running
                            // and paused ones after their progress update above.
                            if (System.currentTimeMillis() > deadline) {
                                downloadProgress.value = DownloadProgress(
                                    info.versionName,
                                    0,
                                    failed = true,
                                    error = "下载超时",
                                )
                                return@runCatching Result.failure<File>(IllegalStateException("下载超时"))
                            }
                            delay(500)
                        }
                    }
                }
                @Suppress("UNREACHABLE_CODE")
                Result.failure<File>(IllegalStateException("下载失败"))
            }.getOrElse { Result.failure(it) }
        }

    /** 拉起系统安装器安装本应用。未授权“安装未知应用”时不会直接报错，而是先引导去授权。 */
    fun install(context: Context, file: File): Boolean {
        // Same permission gate as download(): it shows a prompt and opens settings instead of
        // failing inside the installer.
        if (!canInstall(context)) {
            Toast.makeText(context, "请先允许“安装未知应用”，再安装", Toast.LENGTH_LONG).show()
            openInstallSettings(context)
            return false
        }
        return runCatching {
            // getUriForFile throws if no FileProvider with this authority covers the file. The
            // catch below reports that with a toast and the settings screen.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        }.getOrElse { t ->
            Toast.makeText(context, "无法打开安装器：${t.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
            openInstallSettings(context)
            false
        }
    }

    /** 查询某下载任务当前状态与字节数，任务不存在返回 null */
    private fun downloadSnapshot(dm: DownloadManager, downloadId: Long): Triple<Int, Long, Long>? {
        // use() closes the cursor on every return path, including the early null return.
        dm.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val st = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            return Triple(st, soFar, total)
        }
    }

    /** 若上次记录的下载仍在进行或暂停中，恢复进度显示 */
    fun observePending(context: Context) {
        // Does nothing while any progress is set, so a live polling loop or a finished state is
        // not overwritten.
        if (downloadProgress.value != null) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getLong(KEY_ID, -1)
        // -1 is the "no download recorded" default.
        if (id <= 0) return
        val dm = context.getSystemService(DownloadManager::class.java) ?: return
        val snap = downloadSnapshot(dm, id) ?: return
        val version = prefs.getString(KEY_VERSION, "") ?: ""
        // Only running or paused downloads are restored. Finished or failed ones leave the
        // progress null, and the same percent formula as download() applies.
        if (snap.first == DownloadManager.STATUS_RUNNING || snap.first == DownloadManager.STATUS_PAUSED) {
            val percent = if (snap.third > 0) (snap.second * 100 / snap.third).toInt().coerceIn(0, 99) else -1
            downloadProgress.value = DownloadProgress(version, percent)
        }
    }

    /** 下载完成时调用：校验后弹通知；点通知拉起安装器。 */
    fun onDownloadComplete(context: Context, downloadId: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Completions of any other download id are ignored, including those of older update
        // attempts replaced by a newer id.
        if (prefs.getLong(KEY_ID, -1) != downloadId) return
        val expectedSha = prefs.getString(KEY_SHA, null) ?: return
        val fileName = prefs.getString(KEY_FILE, null) ?: return
        val version = prefs.getString(KEY_VERSION, "") ?: ""
        val dm = context.getSystemService(DownloadManager::class.java) ?: return
        // The task must still exist and report STATUS_SUCCESSFUL; an empty cursor counts as
        // failure.
        val ok = dm.query(DownloadManager.Query().setFilterById(downloadId)).use { c ->
            c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                DownloadManager.STATUS_SUCCESSFUL
        }
        if (!ok) {
            Toast.makeText(context, "更新下载失败，请重试", Toast.LENGTH_LONG).show()
            return
        }
        val file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { File(it, fileName) }
        if (file == null || !file.exists()) {
            Toast.makeText(context, "更新包不存在，请重试", Toast.LENGTH_LONG).show()
            return
        }
        // The stored hash from download() is checked again here because this path may run without
        // the polling coroutine.
        if (!sha256(file).equals(expectedSha, ignoreCase = true)) {
            file.delete()
            Toast.makeText(context, "更新包校验失败，已删除", Toast.LENGTH_LONG).show()
            return
        }
        showInstallNotification(context, file, version)
    }

    private fun showInstallNotification(context: Context, file: File, version: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only once; later calls reuse the existing one.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Fixed request code 901 with FLAG_UPDATE_CURRENT replaces any earlier pending intent, so
        // the notification always installs the latest verified file.
        val pi = PendingIntent.getActivity(
            context, 901, install,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle("巡山•闹钟更新已下载")
            .setContentText("点此安装 v$version")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Uses the same id 901, so a newer install notification replaces the old one; a failure to
        // post it is silently ignored.
        runCatching { nm.notify(901, notification) }
    }

    private fun currentVersionCode(context: Context): Int {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode is truncated to Int for comparison with the manifest's integer
        // versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode
        }
    }

    private fun httpGet(url: String): String {
        // Both the connect and read timeouts are 8 seconds. Errors propagate to the runCatching in
        // check().
        val conn = URL(Endpoints.url(url)).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("User-Agent", "XunshanAlarm/0.8.0")
        try {
            val code = conn.responseCode
            // Any non-2xx status becomes an exception carrying the code, so error bodies are never
            // parsed as a manifest.
            if (code !in 200..299) error("HTTP $code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Streams the file in 8 KB chunks, so memory use stays constant for large APKs.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(8192)
            while (true) {
                val n = ins.read(buf)
                // read() returns -1 at end of stream; with a non-empty buffer it returns 0 only in
                // that case as well.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte give the 64-character form that check() requires from
        // the manifest.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
