/*
 * Tests the app's network clients against a StandIn instance that each test builds with its own
 * arguments. The cloud test goes through CloudController and CloudApi: code sending, login,
 * saving, a revision conflict from a second token, merging, restore, logout and account deletion.
 * One test logs in from the settings screen. The update test checks, downloads, verifies and
 * installs a package, with a background thread playing the DownloadManager. The holiday test
 * refreshes from one file after listed paths fail. `await` turns callback APIs into return values
 * by pumping the main looper.
 */
package studio.garnovik.alarm

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private var standIn: StandIn? = null
    private val phone = "13800138000"

    @After
    fun stop() {
        standIn?.close()
    }

    /** Runs the main looper until the controller's callback has answered. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // A null result counts as no answer, so the callback has to pass a non-null value.
        var result: T? = null
        call { result = it }
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper every 10 ms so callbacks posted there can run. After 10 s the call
        // fails with "no answer".
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: error("no answer")
    }

    @Test
    fun cloudLoginSaveMergeRestoreLogoutAndDelete() {
        val server = StandIn().also { standIn = it }
        seed()
        val state = AlarmAppState(app)
        val cloud = CloudController(app, state)
        assertEquals(true to "验证码已发送", await { done -> cloud.sendCode(phone) { ok, m -> done(ok to m) } })
        val code = server.smsCode(phone)
        // Picks a code that cannot equal the real one: 222222 if the real code is 111111,
        // otherwise 111111.
        assertEquals(false to "验证码错误或已过期", await { done -> cloud.login(phone, if (code == "111111") "222222" else "111111") { ok, m -> done(ok to m) } })
        assertEquals(true to "登录成功", await { done -> cloud.login(phone, code) { ok, m -> done(ok to m) } })
        assertNull(cloud.pendingRestore)
        assertEquals(true to "已保存到云端", await { done -> cloud.saveNow { ok, m -> done(ok to m) } })

        // Another device saves on top of revision 1.
        await<Any> { done -> cloud.sendCode(phone) { _, _ -> done(Unit) } }
        val other = CloudApi.login(phone, server.smsCode(phone)).json!!.getString("token")
        val remote = CloudApi.fetchData(other).json!!.getJSONObject("payload").toString()
        // The other token's copy gains group g9, so the merge has something to bring in.
        val theirs = AlarmStore(app).fromJsonString(remote)!!.let { it.copy(groups = it.groups + AlarmGroup("g9", "对方", updatedAt = 5)) }
        assertTrue(CloudApi.saveData(other, AlarmStore(app).toJsonString(theirs), 2, 1, 1, false).ok)
        // The earlier payload sent again with different numeric arguments is refused with
        // REVISION_CONFLICT.
        assertEquals("REVISION_CONFLICT", CloudApi.saveData(other, remote, 1, 1, 1, false).code)

        state.addGroup("本机")
        assertEquals(true to "已合并 并保存到云端", await { done -> cloud.saveNow { ok, m -> done(ok to m) } })
        assertEquals(listOf("上班", "本机", "对方"), state.data.groups.map { it.name })
        assertEquals(3, cloud.lastRevision)

        val restored = AlarmStore(app).fromJsonString(remote)!!
        // The other token stores the original payload again. Restore then brings the device back
        // to the single seeded group.
        assertTrue(CloudApi.saveData(other, AlarmStore(app).toJsonString(restored), 1, 1, null, true).ok)
        assertEquals(true to "", await { done -> cloud.requestRestore { ok, m -> done(ok to m) } })
        assertEquals(true to "已从云端恢复", await { done -> cloud.applyRestore(cloud.pendingRestore!!) { ok, m -> done(ok to m) } })
        assertEquals(listOf("上班"), state.data.groups.map { it.name })

        cloud.logout()
        assertFalse(cloud.loggedIn)
        assertEquals(false to "请先登录", await { done -> cloud.saveNow { ok, m -> done(ok to m) } })
        await<Any> { done -> cloud.sendCode(phone) { _, _ -> done(Unit) } }
        await<Any> { done -> cloud.login(phone, server.smsCode(phone)) { _, _ -> done(Unit) } }
        // Logging in again offers a pending restore.
        assertTrue(cloud.pendingRestore != null)
        assertEquals(true to "账号已注销", await { done -> cloud.deleteAccount { ok, m -> done(ok to m) } })
        // Deleting the account makes the other token unauthorized. A login with a wrong code then
        // fails with CODE_INVALID.
        assertEquals("UNAUTHORIZED", CloudApi.fetchData(other).code)
        val fresh = CloudApi.login(phone, "x").code
        assertEquals("CODE_INVALID", fresh)
    }

    @Test
    fun settingsCloudSectionLogsInWithTheTextedCode() {
        val server = StandIn("--version-code", "80").also { standIn = it }
        seed()
        launchApp().use {
            rule.onNodeWithContentDescription("设置").performClick()
            rule.click("登录")
            rule.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("手机号")).performTextInput(phone)
            rule.click("发送验证码")
            val code = server.smsCode(phone)
            rule.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("验证码")).performTextInput(code)
            // Clicks the toggleable control inside the login dialog before confirming.
            rule.onNode(isToggleable() and androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isDialog())).performClick()
            // clickLast picks the dialog's 登录 over the settings row with the same text.
            rule.clickLast("登录")
            // A successful login shows the phone with its middle four digits masked.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("138****8000").fetchSemanticsNodes().isNotEmpty() }
            rule.click("保存")
            rule.waitUntil(10_000) { rule.onAllNodesWithText("上次保存", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** Plays the DownloadManager: fetches what was enqueued into its destination and reports success. */
    private fun host(change: (ByteArray) -> ByteArray = { it }): Thread {
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val prefs = app.getSharedPreferences("app_update", 0)
        // The count before the download is recorded so the thread waits for a new request, not an
        // older one.
        val before = dm.requestCount
        return Thread { host(dm, prefs, before, change) }.apply { start() }
    }

    private fun host(dm: org.robolectric.shadows.ShadowDownloadManager, prefs: android.content.SharedPreferences, before: Int, change: (ByteArray) -> ByteArray) {
        // Polls until a new request exists and the id stored under `download_id` resolves to it.
        while (dm.requestCount == before || dm.getRequest(prefs.getLong("download_id", -1)) == null) Thread.sleep(20)
        val request = shadowOf(dm.getRequest(prefs.getLong("download_id", -1)))
        // Fetches the real bytes from the request URI. `change` lets a test corrupt them.
        val bytes = change(URL(request.uri.toString()).readBytes())
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        request.totalSize = bytes.size.toLong()
        request.bytesSoFar = bytes.size.toLong()
        // Marks the request finished with sizes equal to the bytes written, so the download reads
        // as complete.
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    @Test
    fun updateIsFoundDownloadedVerifiedAndOffered() {
        standIn = StandIn()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val info = runBlocking { UpdateManager.check(app) }.getOrThrow()!!
        assertEquals(81, info.versionCode)
        // The reported hash equals the lowercase hex SHA-256 of the built package file.
        assertEquals(sha256(File("target/xunshan.apk").readBytes()), info.sha256)

        // The thread starts before the download call so it can answer the request that download
        // enqueues.
        host().also { thread ->
            val file = runBlocking { UpdateManager.download(app, info) }.getOrThrow()
            thread.join()
            assertTrue(UpdateManager.downloadProgress.value!!.done)
            val id = app.getSharedPreferences("app_update", 0).getLong("download_id", -1)
            // Sends the completion broadcast by hand. The receiver then posts notification 901
            // with the install prompt.
            UpdateDownloadReceiver().onReceive(app, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(901)
            assertEquals("点此安装 v0.8.1", shadowOf(notice).contentText)
            assertTrue(UpdateManager.install(app, file))
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            // Install opens the file through the app's FileProvider authority.
            assertEquals("studio.garnovik.alarm.fileprovider", view.data!!.authority)
        }

        // Clears the first run's progress so the second run's failed state is its own.
        UpdateManager.clearProgress()
        host { it + 1 }.also { thread ->
            val failed = runBlocking { UpdateManager.download(app, info) }
            thread.join()
            assertEquals("更新包校验失败", failed.exceptionOrNull()!!.message)
            assertTrue(UpdateManager.downloadProgress.value!!.failed)
            assertFalse(File(app.getExternalFilesDir("Download"), "xunshan-0.8.1.apk").exists())
        }
    }

    @Test
    fun holidayRefreshFallsThroughFailingSourcesAndTheCalendarFollowsIt() {
        val dir = Files.createTempDirectory("holidays").toFile()
        File(dir, "2027.json").writeText(
            JSONObject().put("year", 2027).put("days", org.json.JSONArray()
                .put(JSONObject().put("name", "元旦").put("date", "2027-01-01").put("isOffDay", true))
                .put(JSONObject().put("name", "调休").put("date", "2027-01-09").put("isOffDay", false))).toString()
        )
        // Listed paths are marked down, so the refresh has to reach the holiday file from the
        // directory.
        standIn = StandIn("--holidays", dir.path, "--down", "/v1/holidays", "--down", "/holidays/year")
        assertTrue(runBlocking { HolidayRepository.refresh(app, listOf(2027)) })
        val alarm = newAlarm("").copy(times = listOf(AlarmTimeSpec(hour = 8, minute = 0)), intervalDays = 1, holidayWork = false, anchorMonday = "2026-12-28")
        // Counting starts 2026-12-31 at 12:00, after that day's 08:00, so the first candidate is
        // January 1.
        val days = NextRingCalculator.occurrences(alarm, true, LocalDateTime.of(2026, 12, 31, 12, 0), limit = 6).map { it.dateTime.toLocalDate() }
        // January 1 is listed as an off day and the 2nd and 3rd are a weekend, so they are
        // skipped. Saturday the 9th is listed as not off, so it rings.
        assertEquals(listOf(4, 5, 6, 7, 8, 9).map { LocalDate.of(2027, 1, it) }, days)
    }

    private fun sha256(bytes: ByteArray) =
        java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
