/*
 * UI tests, run under Robolectric with Compose, for choosing an alarm tone: the built-in list with
 * preview, leaving the picker, and picking a custom file. Each test starts a server process and
 * seeds one group holding one alarm before launching the app. It then opens the picker through the
 * group, alarm and sound rows, and afterwards reads the stored alarm back to check the saved sound
 * value. The first test also starts the ring service to see which tone it plays.
 */
package studio.garnovik.alarm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    /**
     * An empty rule launches no activity, so each test starts the app itself with launchApp.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var standIn: StandIn

    @Before
    fun start() {
        // Every media source reports a 60 s length and no preparation delay, so the shadow player
        // can prepare any tone, built-in or custom.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Started before seeding and launching, so the endpoint system property is already set
        // when the app starts.
        standIn = StandIn("--version-code", "80")
        seed()
    }

    /**
     * Clears the endpoint property and ends the server process.
     */
    @After
    fun stop() = standIn.close()

    /**
     * Follows the seeded data: group 上班, then alarm 起床, then its 铃声 row.
     */
    private fun openPicker() {
        rule.click("上班")
        rule.click("起床")
        rule.click("铃声")
    }

    @Test
    fun pickerListsTonesTogglesPreviewAndTheAlarmRingsWithTheChoice() {
        launchApp().use {
            openPicker()
            // onFirst is used because a tone name can match more than one node.
            listOf("晨间", "黄昏", "唤醒", "轻语").forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
            rule.click("唤醒")
            assertTrue(SoundPreview.isPlaying("builtin:huanxing"))
            // A second click on the playing tone stops its preview.
            rule.click("唤醒")
            assertFalse(SoundPreview.isPlaying("builtin:huanxing"))
            // Retries for up to 5 s to scroll the last scrollable list until an item containing
            // 系统默认 · is reached; runCatching turns a failed scroll into false, so waitUntil tries
            // again.
            rule.waitUntil(5_000) {
                runCatching { rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("系统默认 · ", substring = true)) }.isSuccess
            }
            rule.onNodeWithText("使用「唤醒」").performClick()
            rule.click("保存修改")
        }
        val alarm = AlarmStore(app).load().alarms.single()
        assertEquals("builtin:huanxing", alarm.sound)
        // Under Robolectric this only records the start request; the next line pulls recorded
        // service intents until it finds the one for RingService.
        RingService.start(app, alarm.id, "t1", 7, 30, System.currentTimeMillis())
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == RingService::class.java.name }
        // Builds the service from that intent and runs its create and start-command steps.
        val service = Robolectric.buildService(RingService::class.java, intent).create().startCommand(0, 1).get()
        // The played source ends with the raw resource id, so the builtin key resolved to
        // ring_huanxing.
        assertTrue(RingService.playing!!.endsWith("/${R.raw.ring_huanxing}"))
        service.onDestroy()
    }

    @Test
    fun leavingThePickerStopsThePreview() {
        launchApp().use {
            openPicker()
            rule.click("黄昏")
            assertTrue(SoundPreview.isPlaying("builtin:huanghun"))
            // Cancelling must close the picker and stop the preview it started.
            rule.click("取消")
            rule.onNodeWithText("选择铃声").assertDoesNotExist()
            assertFalse(SoundPreview.isPlaying("builtin:huanghun"))
        }
    }

    @Test
    fun customToneIsPickedFromAFile() {
        launchApp().use { scenario ->
            openPicker()
            rule.click("自定义铃声")
            // The picker's file request is taken from the shadow and answered with a content URI,
            // as the document chooser would answer it.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/audio/morning.mp3")))
            }
            // The file name, the URI's last segment, is shown as the selection.
            rule.onNodeWithText("morning.mp3").assertExists()
            rule.click("保存修改")
        }
        val alarm = AlarmStore(app).load().alarms.single()
        // Custom tones are stored as the custom: prefix plus the URI, and AlarmSound.uri maps that
        // back to the URI.
        assertEquals("custom:content://media/audio/morning.mp3", alarm.sound)
        assertEquals(Uri.parse("content://media/audio/morning.mp3"), AlarmSound.uri(app, alarm.sound))
    }
}
