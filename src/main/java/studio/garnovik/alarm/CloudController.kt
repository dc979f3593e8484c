/*
 * Runs cloud backup for the alarm app and exposes its progress and results as Compose state:
 * SMS-code login, manual and periodic upload, restore, logout and account deletion. Each networked
 * action checks the stored token and the shared busy flag, launches on a main-thread scope and
 * runs its CloudApi call on Dispatchers.IO. Afterwards it writes CloudStore and the mirrored state
 * fields. A save answered with REVISION_CONFLICT fetches the cloud copy, merges it with CloudMerge
 * and saves the result with force. Restore takes two steps: a fetched snapshot waits in
 * pendingRestore until applyRestore replaces the local data.
 */
package studio.garnovik.alarm

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 30 days in milliseconds is 30·24·60·60·1000 = 2,592,000,000. Starting from 30L keeps the product
 * in Long, because it is larger than the Int maximum.
 */
private val AUTO_SAVE_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000

/**
 * Input of 7 or more characters keeps the first three and last four, so 13812345678 becomes
 * 138****5678. Null, blank or shorter input shows the logged-in label instead.
 */
fun maskPhone(phone: String?): String =
    if (!phone.isNullOrBlank() && phone.length >= 7) "${phone.take(3)}****${phone.takeLast(4)}" else "已登录"

fun formatStamp(millis: Long): String =
    java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

/**
 * Blank input gives an unknown-time label. A string that Instant.parse rejects is returned
 * unchanged.
 */
fun formatCloudTime(iso: String): String =
    if (iso.isBlank()) "未知时间"
    else runCatching {
        java.time.Instant.parse(iso).atZone(java.time.ZoneId.systemDefault())
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }.getOrDefault(iso)

/**
 * 云备份用例：登录、保存、恢复与两端并发合并。
 */
class CloudController(context: Context, private val state: AlarmAppState) {

    // Both stores get the application context, so they never hold on to a shorter-lived context
    // passed in.
    private val appContext = context.applicationContext
    internal val store = CloudStore(appContext)
    internal val alarmStore = AlarmStore(appContext)
    // SupervisorJob stops one failed launch from cancelling the others. Main.immediate makes the
    // state writes after each withContext run on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // These start from CloudStore values. After that, every change is written to both the store
    // and the field by hand, so the two must be updated together.
    var phone by mutableStateOf<String?>(store.phone)
        private set
    var loggedIn by mutableStateOf(!store.token.isNullOrBlank())
        private set
    // Shared guard for all networked actions. While it is true, each action returns after its
    // input checks without calling onDone.
    var busy by mutableStateOf(false)
        private set
    var lastSavedAt by mutableStateOf(store.lastSavedAt)
        private set
    var lastRevision by mutableStateOf(store.lastRevision)
        private set

    /** 提示文案；null 表示不显示。 */
    var notice by mutableStateOf<String?>(null)
        private set

    /** 非空表示有待确认的云端恢复。 */
    var pendingRestore by mutableStateOf<CloudSnapshot?>(null)
        private set
    /** 待处理的冲突；null 表示没有。 */
    var pendingConflict by mutableStateOf<CloudConflict?>(null)
        private set

    fun clearNotice() { notice = null }
    fun dismissRestore() { pendingRestore = null }
    fun dismissConflict() { pendingConflict = null }

    fun maskedPhone(): String = maskPhone(phone)

    fun savedAtText(): String {
        val t = lastSavedAt
        return if (t <= 0L) "还没有保存过" else "上次保存：${formatStamp(t)}"
    }

    // ---------- 自动保存 ----------

    private var autoChecked = false

    /**
     * 每个实例只检查一次：若距上次保存超过频率则自动上传一次。
     * 静默执行，不写提示。
     */
    fun autoSaveIfDue(mode: String = "month") {
        // The flag is set before the login and interval checks, so a later call on the same
        // instance does nothing even after logging in.
        if (autoChecked) return
        autoChecked = true
        if (!loggedIn) return
        // "day" gives 86,400,000 ms and "week" gives 604,800,000 ms. "month" and any unknown mode
        // fall back to 30 days.
        val interval = when (mode) {
            "day" -> 86_400_000L
            "week" -> 604_800_000L
            else -> AUTO_SAVE_INTERVAL_MS
        }
        // lastSavedAt of 0 (never saved) always uploads. With mode "week" and the last save 8 days
        // ago, 691,200,000 > 604,800,000, so the upload runs.
        if (lastSavedAt > 0L && System.currentTimeMillis() - lastSavedAt <= interval) return
        // The save is not forced, so a revision conflict still goes through the merge path.
        saveNow(force = false, silent = true)
    }

    // ---------- 登录 ----------

    fun sendCode(input: String, onDone: (Boolean, String) -> Unit) {
        val trimmedPhone = input.trim()
        // Requires exactly 11 characters with a leading 1; the other characters are not checked.
        if (!(trimmedPhone.length == 11 && trimmedPhone.startsWith("1"))) {
            onDone(false, "请输入 11 位手机号")
            return
        }
        if (busy) return
        busy = true
        scope.launch {
            val result = withContext(Dispatchers.IO) { CloudApi.sendCode(trimmedPhone) }
            busy = false
            if (result.ok) onDone(true, "验证码已发送")
            else onDone(false, result.message.ifBlank { "发送失败" })
        }
    }

    fun login(input: String, code: String, onDone: (Boolean, String) -> Unit) {
        val trimmedPhone = input.trim()
        val trimmedCode = code.trim()
        // Login requires an 11-character phone and a code of at least 4 characters after trimming.
        if (trimmedPhone.length != 11) {
            onDone(false, "请输入 11 位手机号"); return
        }
        if (trimmedCode.length < 4) {
            onDone(false, "请输入验证码"); return
        }
        if (busy) return
        busy = true
        scope.launch {
            val result = withContext(Dispatchers.IO) { CloudApi.login(trimmedPhone, trimmedCode) }
            // On failure busy is cleared before the callback and nothing is stored.
            if (!result.ok) {
                busy = false
                onDone(false, result.message.ifBlank { "登录失败" })
                return@launch
            }
            val token = result.json?.optString("token").orEmpty()
            // The token is saved before the probe below, so the probe and every later call use it.
            store.token = token
            store.phone = trimmedPhone
            phone = trimmedPhone
            loggedIn = true

            // 登录成功后立刻看一眼云端：有数据就提示恢复，绝不自动覆盖本地
            val probe = withContext(Dispatchers.IO) { CloudApi.fetchData(token) }
            // A snapshot's revision becomes the base for the next save. DATA_EMPTY resets it to 0,
            // so the next save sends no base_revision. Other probe failures leave the revision
            // alone, and login still reports success.
            if (probe.ok) {
                CloudApi.snapshotFrom(probe.json)?.let { snap ->
                    store.lastRevision = snap.revision
                    lastRevision = snap.revision
                    pendingRestore = snap
                }
            } else if (probe.code == "DATA_EMPTY") {
                store.lastRevision = 0
                lastRevision = 0
            }
            busy = false
            onDone(true, "登录成功")
        }
    }

    // ---------- 保存 ----------

    /**
     * @param force 传给云端保存接口的强制标记
     * @param silent 静默模式不写提示
     * @param onDone 结果回调，可为空
     */
    fun saveNow(force: Boolean = false, silent: Boolean = false, onDone: ((Boolean, String) -> Unit)? = null) {
        // The check reads the stored token, not loggedIn.
        val token = store.token
        if (token.isNullOrBlank()) {
            onDone?.invoke(false, "请先登录")
            return
        }
        if (busy) return
        busy = true
        scope.launch {
            // The data is read on the main thread before the switch to IO.
            val data = state.data
            val payload = alarmStore.toJsonString(data)
            val result = withContext(Dispatchers.IO) {
                // A revision of 0 or less becomes null, which saveData leaves out of the body.
                val base = store.lastRevision.let { if (it > 0) it else null }
                CloudApi.saveData(token, payload, data.groups.size, data.alarms.size, base, force)
            }
            if (result.ok) {
                finishSave(result, silent, onDone)
                return@launch
            }
            // busy stays true through the merge; mergeWithCloud clears it on every exit.
            if (result.code == "REVISION_CONFLICT") {
                // 拉云端 -> 合并 -> 保存合并结果 -> 告知"已合并"
                mergeWithCloud(token, silent, onDone)
                return@launch
            }
            busy = false
            if (!silent) notice = result.message
            onDone?.invoke(false, result.message.ifBlank { "保存失败" })
        }
    }

    // Runs in the caller's coroutine with busy already set. A failed fetch, a missing snapshot or
    // an unreadable payload ends it with local data untouched.
    private suspend fun mergeWithCloud(
        token: String,
        silent: Boolean,
        onDone: ((Boolean, String) -> Unit)?,
    ) {
        val remote = withContext(Dispatchers.IO) { CloudApi.fetchData(token) }
        val remoteSnap = CloudApi.snapshotFrom(remote.json)
        val remoteData = remoteSnap?.payload?.let { alarmStore.fromJsonString(it) }
        if (!remote.ok || remoteSnap == null || remoteData == null) {
            busy = false
            if (!silent) notice = "云端数据读取失败，稍后再试"
            onDone?.invoke(false, "云端数据读取失败")
            return
        }
        val localData = state.data
        val merged = CloudMerge.merge(localData, remoteData)
        // 先把合并结果落到本地，再保存到云端
        state.replaceAll(merged)
        // The remote revision is stored before uploading, so if the re-save fails the next attempt
        // is based on the fetched cloud revision.
        store.lastRevision = remoteSnap.revision
        val afterSave = withContext(Dispatchers.IO) {
            // The merged data is saved with force=true against the revision just fetched.
            CloudApi.saveData(token, alarmStore.toJsonString(merged), merged.groups.size, merged.alarms.size, remoteSnap.revision, true)
        }
        if (afterSave.ok) {
            // The "已合并" prefix is added only when CloudMerge.changed reports that merging altered
            // the local data.
            finishSave(afterSave, silent, onDone, prefix = if (CloudMerge.changed(localData, merged)) "已合并" else null)
        } else {
            busy = false
            if (!silent) notice = afterSave.message
            onDone?.invoke(false, afterSave.message.ifBlank { "合并后保存失败" })
        }
    }

    private fun finishSave(
        result: CloudResult,
        silent: Boolean,
        onDone: ((Boolean, String) -> Unit)?,
        prefix: String? = null,
    ) {
        // A response without a revision stores 0, so the next save sends no base_revision.
        val revision = result.json?.optInt("revision", 0) ?: 0
        store.lastRevision = revision
        store.lastSavedAt = System.currentTimeMillis()
        lastRevision = revision
        lastSavedAt = store.lastSavedAt
        busy = false
        // With the prefix "已合并" the message reads "已合并 并保存到云端".
        val msg = if (prefix != null) "$prefix 并保存到云端" else "已保存到云端"
        if (!silent) notice = msg
        onDone?.invoke(true, msg)
    }

    // ---------- 恢复 ----------

    fun requestRestore(onDone: (Boolean, String) -> Unit) {
        val token = store.token
        if (token.isNullOrBlank()) {
            onDone(false, "请先登录")
            return
        }
        if (busy) return
        busy = true
        scope.launch {
            val result = withContext(Dispatchers.IO) { CloudApi.fetchData(token) }
            busy = false
            if (result.ok) {
                // A null snapshot (body not JSON) reports empty. The cloud revision is adopted
                // before the user confirms the restore.
                CloudApi.snapshotFrom(result.json)?.let { snap ->
                    pendingRestore = snap
                    store.lastRevision = snap.revision
                    lastRevision = snap.revision
                    onDone(true, "")
                } ?: onDone(false, "云端数据为空")
            } else if (result.code == "DATA_EMPTY") {
                onDone(false, "云端还没有保存过数据")
            } else {
                onDone(false, result.message)
            }
        }
    }

    // Makes no network call and does not check busy. If the payload is missing or fromJsonString
    // returns null, nothing changes.
    fun applyRestore(snapshot: CloudSnapshot, onDone: (Boolean, String) -> Unit) {
        val data = snapshot.payload?.let { alarmStore.fromJsonString(it) }
        if (data == null) {
            onDone(false, "云端数据解析失败")
            return
        }
        state.replaceAll(data)
        store.lastRevision = snapshot.revision
        lastRevision = snapshot.revision
        pendingRestore = null
        notice = "已从云端恢复"
        onDone(true, "已从云端恢复")
    }

    // ---------- 退出 / 注销 ----------

    fun logout() {
        val token = store.token
        if (!token.isNullOrBlank()) {
            // The server logout runs without waiting and its result is ignored. Local credentials
            // are cleared right away whatever it returns.
            scope.launch { withContext(Dispatchers.IO) { CloudApi.logout(token) } }
        }
        store.clearLogin()
        phone = null
        loggedIn = false
        lastSavedAt = 0L
        lastRevision = 0
        pendingRestore = null
        pendingConflict = null
        notice = "已退出登录"
    }

    fun deleteAccount(onDone: (Boolean, String) -> Unit) {
        val token = store.token
        if (token.isNullOrBlank()) {
            onDone(false, "请先登录")
            return
        }
        if (busy) return
        busy = true
        scope.launch {
            val result = withContext(Dispatchers.IO) { CloudApi.deleteAccount(token) }
            busy = false
            // Local login state is cleared only after the server confirms the deletion. On failure
            // the user stays logged in.
            if (result.ok) {
                store.clearLogin()
                phone = null
                loggedIn = false
                lastSavedAt = 0L
                lastRevision = 0
                pendingRestore = null
                notice = "账号已注销，云端数据已删除"
                onDone(true, "账号已注销")
            } else {
                onDone(false, result.message.ifBlank { "注销失败" })
            }
        }
    }
}
