/*
 * Drives the alarm ring path under Robolectric, from a saved alarm to the sound, the screens and
 * the next schedule. An alarm saved through AlarmAppState leaves PendingIntents in the shadow
 * AlarmManager, and the tests either deliver those by hand or build the receiver, RingService,
 * RingActivity or RingOverlayService straight from intents. The helpers `saved`, `ringIntent` and
 * `scheduledFor` share the application context and the shadow alarm manager. Most tests call
 * RingSession.begin before showing a ring, then check snoozes, dismissals, session windows,
 * one-shot disabling, notifications and the widget. Started services and activities are read from
 * the shadow application's queues, so a test drains or searches past older entries before it
 * expects a new one.
 */
package studio.garnovik.alarm

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RingTest {
    /**
     * An empty compose rule lets the tests launch activities themselves through ActivityScenario
     * while the rule still finds and clicks compose nodes in them.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each use takes the shadow of the current AlarmManager service, and
     * `scheduledAlarms` lists whatever is set at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun media() {
        // Every MediaPlayer data source reports a duration of 1000 ms and no preparation delay, so
        // RingService can prepare and start any tone the tests pick.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /** A daily alarm whose only time is [minutes] from now. */
    private fun saved(minutes: Long, change: (Alarm) -> Alarm = { it }): Alarm {
        // Seconds are dropped when only hour and minute are kept, so saved(3) rings 2 to 3 minutes
        // ahead. saved(0) rings at the start of the current minute, which has already passed, so
        // its next ring is tomorrow.
        val at = LocalDateTime.now().plusMinutes(minutes)
        // `change` is applied before saving, so any field a test overrides is part of what gets
        // stored and scheduled.
        val alarm = change(
            newAlarm("").copy(
                name = "上班", times = listOf(AlarmTimeSpec(hour = at.hour, minute = at.minute, note = "带伞")),
                intervalDays = 1, anchorMonday = LocalDate.now().minusDays(1).toString(),
            )
        )
        // Saving through AlarmAppState, not AlarmStore alone, is what leaves a RING alarm
        // scheduled, as the first test checks.
        AlarmAppState(app).saveAlarm(alarm)
        // The alarm is read back from storage so the test holds the stored copy. `single` throws
        // if the id is missing or appears twice.
        return AlarmStore(app).load().alarms.single { it.id == alarm.id }
    }

    /**
     * buildIntent takes no snooze count, so the count is added afterwards. The default of 0 stands
     * for a first ring.
     */
    private fun ringIntent(alarm: Alarm, session: Long, snoozeCount: Int = 0) =
        RingLauncher.buildIntent(app, alarm.id, alarm.times[0].id, alarm.times[0].hour, alarm.times[0].minute, session)
            .putExtra("snooze_count", snoozeCount)

    /**
     * Matches on the action of each PendingIntent's saved intent and returns every match, so
     * callers use `.single()` to require exactly one.
     */
    private fun scheduledFor(action: String) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    @Test
    fun savedAlarmRingsThroughReceiverServiceAndActivity() {
        val alarm = saved(3)
        val scheduled = scheduledFor("studio.garnovik.alarm.RING").single()
        // With the time cut to the minute, saved(3) lands 120 to 180 s ahead. The 60 to 240 s
        // range leaves slack for test run time.
        assertTrue(scheduled.triggerAtTime - System.currentTimeMillis() in 60_000..240_000)

        deliver(scheduled.operation!!)
        // Drains started services until a RingService intent appears. `first` throws if none was
        // started.
        val serviceIntent = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == RingService::class.java.name }
        // Runs onCreate and one onStartCommand with the captured intent, as the system would after
        // startService.
        val service = Robolectric.buildService(RingService::class.java, serviceIntent).create().startCommand(0, 1).get()
        assertEquals(alarm.id, RingService.current)
        // The default sound plays as a URI ending in the raw resource id.
        assertTrue(RingService.playing!!.endsWith("/${R.raw.ring_chenjian}"))
        // The ring notification is posted under the hash of the alarm id.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(alarm.id.hashCode())
        assertEquals("上班", shadowOf(notification).contentTitle)
        val ring = shadowOf(app).nextStartedActivity
        assertEquals(RingActivity::class.java.name, ring.component!!.className)
        assertEquals(alarm.id, ring.getStringExtra("alarm_id"))

        RingService.stop(app, alarm.id)
        // Either kind of stop passes: the service stopping itself, or a stopService call.
        assertTrue(shadowOf(service).isStoppedBySelf || shadowOf(app).nextStoppedService != null)
        // onDestroy is called directly so the test can check that teardown clears `playing`.
        service.onDestroy()
        assertNull(RingService.playing)
    }

    @Test
    fun serviceFallsBackToTheDefaultToneAndStartsTheOverlayWhenAllowed() {
        val alarm = saved(3) { it.copy(sound = "custom:content://gone/tone.mp3") }
        // Makes opening the custom content URI throw IOException, so the service has to fall back
        // to the system default alarm tone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, android.net.Uri.parse("content://gone/tone.mp3")), java.io.IOException("gone"))
        ShadowSettings.setCanDrawOverlays(true)
        val session = System.currentTimeMillis()
        RingService.start(app, alarm.id, alarm.times[0].id, alarm.times[0].hour, alarm.times[0].minute, session)
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == RingService::class.java.name }
        Robolectric.buildService(RingService::class.java, intent).create().startCommand(0, 1)
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI.toString(), RingService.playing)
        assertNotNull(generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component!!.className == RingOverlayService::class.java.name })
    }

    @Test
    fun ringScreenSnoozesIntoTheSameSession() {
        val alarm = saved(0)
        val session = System.currentTimeMillis()
        RingSession.begin(app, alarm.id, session)
        ActivityScenario.launch<RingActivity>(ringIntent(alarm, session)).use {
            rule.onNodeWithText(alarm.times[0].display()).assertExists()
            rule.onNodeWithText("带伞").assertExists()
            rule.onNodeWithText("稍后 5 分钟").performClick()
            val snooze = scheduledFor("studio.garnovik.alarm.SNOOZE").single()
            val extras = shadowOf(snooze.operation).savedIntent
            // The snooze raises the count from 0 to 1 and keeps the same session start, so later
            // rings stay in one session.
            assertEquals(1, extras.getIntExtra("snooze_count", 0))
            assertEquals(session, extras.getLongExtra("session_start", 0))
            // Five minutes is 300 000 ms. The lower bound of 290 000 allows up to 10 s of test
            // time before this check.
            assertTrue(snooze.triggerAtTime - System.currentTimeMillis() in 290_000..300_000)
        }
    }

    @Test
    fun dismissEndsTheSessionSchedulesTheNextRingAndOpensWeather() {
        val alarm = saved(0) { it.copy(weather = true) }
        val session = System.currentTimeMillis()
        RingSession.begin(app, alarm.id, session)
        ActivityScenario.launch<RingActivity>(ringIntent(alarm, session)).use {
            rule.onNodeWithText("关闭闹钟").performClick()
            assertTrue(RingSession.isEnded(app, alarm.id, session))
            val next = scheduledFor("studio.garnovik.alarm.RING").single()
            // saved(0) rings at the start of the current minute, already passed, so the next daily
            // ring is about a day away, more than 23 h.
            assertTrue(next.triggerAtTime > System.currentTimeMillis() + 23 * 3600_000L)
            // Drains every started activity, since the weather screen may not be the first or last
            // one queued.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
            assertTrue(started.any { it.component!!.className == WeatherAfterRingActivity::class.java.name })
        }
    }

    @Test
    fun unattendedRingAutoSnoozesOnlyUpToThreeTimes() {
        // A 5 s ring lets the test run past the ring by advancing the compose clock 7 s.
        val alarm = saved(0) { it.copy(ringDurationSec = 5) }
        for (count in listOf(2, 3)) {
            // Adding the count gives each round its own session start, so the session ended in one
            // round does not affect the next.
            val session = System.currentTimeMillis() + count
            RingSession.begin(app, alarm.id, session)
            ActivityScenario.launch<RingActivity>(ringIntent(alarm, session, count)).use {
                rule.onNodeWithText("关闭闹钟").assertExists()
                rule.mainClock.advanceTimeBy(7000)
                val snoozes = scheduledFor("studio.garnovik.alarm.SNOOZE")
                // From count 2 the ring auto-snoozes with count 3. At count 3 it schedules no
                // snooze and ends the session.
                if (count < 3) assertEquals(3, shadowOf(snoozes.single().operation).savedIntent.getIntExtra("snooze_count", 0))
                else {
                    assertTrue(snoozes.isEmpty())
                    assertTrue(RingSession.isEnded(app, alarm.id, session))
                }
            }
            // Clears the snooze from this round so the next round's `single()` sees only its own.
            AlarmScheduler.cancelSnooze(app, alarm.id)
        }
    }

    @Test
    fun sessionRules() {
        val alarm = saved(0)
        // One ring of 60 s plus three snoozes of 5 min, with a minute to spare.
        assertEquals((60 * 4 + 5 * 60 * 3) * 1000L + 60_000L, RingSession.maxWindowMs(alarm, alarm.times[0]))
        // Worked: the default is (60·4 + 300·3)·1000 + 60 000 = 1 200 000 ms. With a 30 s ring and
        // 10 min snooze it is (30·4 + 600·3)·1000 + 60 000 = 1 980 000 ms. The ring length counts
        // four times.
        assertEquals((30 * 4 + 10 * 60 * 3) * 1000L + 60_000L, RingSession.maxWindowMs(alarm, alarm.times[0].copy(ringDurationSec = 30, snoozeMin = 10)))

        // A session past its window, or one already ended, does not show the ring screen.
        val old = System.currentTimeMillis() - RingSession.maxWindowMs(alarm, alarm.times[0]) - 1000
        RingSession.begin(app, alarm.id, old)
        // A session started a full window plus 1 s ago makes RingActivity finish at once, and the
        // launch also marks the session ended.
        ActivityScenario.launch<RingActivity>(ringIntent(alarm, old)).use { assertTrue(it.state == androidx.lifecycle.Lifecycle.State.DESTROYED) }
        assertTrue(RingSession.isEnded(app, alarm.id, old))

        // A ring service started past the window plays nothing and stops at once.
        RingService.start(app, alarm.id, alarm.times[0].id, alarm.times[0].hour, alarm.times[0].minute, old)
        val late = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == RingService::class.java.name }
        val service = Robolectric.buildService(RingService::class.java, late).create().startCommand(0, 1).get()
        assertNull(RingService.playing)
        // A late start neither plays nor waits: `playing` stays null and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)

        // A repeated delivery of an ended session does not ring again.
        val intent = ringIntent(alarm, old).setClass(app, AlarmReceiver::class.java)
        while (shadowOf(app).nextStartedService != null) Unit
        AlarmReceiver().onReceive(app, intent)
        assertNull(generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component!!.className == RingService::class.java.name })
    }

    @Test
    fun oneShotAlarmTurnsItselfOffAfterRinging() {
        // An interval of 0 with oneShotDate set to today makes this a one-shot alarm.
        val alarm = saved(0) { it.copy(intervalDays = 0, oneShotDate = LocalDate.now().toString()) }
        AlarmReceiver().onReceive(app, ringIntent(alarm, System.currentTimeMillis()).setClass(app, AlarmReceiver::class.java))
        assertFalse(AlarmStore(app).load().alarms.single().enabled)
        assertTrue(scheduledFor("studio.garnovik.alarm.RING").isEmpty())
    }

    @Test
    fun notificationActionDismissesTheRing() {
        val alarm = saved(0)
        val session = System.currentTimeMillis()
        RingSession.begin(app, alarm.id, session)
        val notification = AlarmNotifier.build(app, alarm.id, alarm.times[0].id, alarm.times[0].hour, alarm.times[0].minute, session)
        // The notification offers a single action, and its PendingIntent is delivered directly.
        assertEquals("结束这次", notification.actions.single().title)
        deliver(notification.actions.single().actionIntent)
        assertTrue(RingSession.isEnded(app, alarm.id, session))
        // After dismissal exactly one RING alarm is set, the next daily ring, with no duplicate.
        assertEquals(1, scheduledFor("studio.garnovik.alarm.RING").size)
    }

    @Test
    fun overlaySnoozesIntoTheSameSessionAndItsCloseEndsIt() {
        val alarm = saved(0) { it.copy(ringDurationSec = 5) }
        val session = System.currentTimeMillis()
        RingSession.begin(app, alarm.id, session)
        ShadowSettings.setCanDrawOverlays(true)
        // Starts the overlay at a given snooze count and returns the root view it added, the last
        // view held by the shadow window manager.
        fun overlay(snoozeCount: Int): android.view.View {
            val intent = Intent(app, RingOverlayService::class.java).putExtra("alarm_id", alarm.id)
                .putExtra("alarm_time_id", alarm.times[0].id).putExtra("session_start", session).putExtra("snooze_count", snoozeCount)
            Robolectric.buildService(RingOverlayService::class.java, intent).create().startCommand(0, 1)
            assertTrue(RingOverlayService.active)
            return org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.last()
        }
        /** The snooze keeps the session open, and its delivery rings again. */
        fun snoozedRingsAgain(snoozeCount: Int) {
            assertFalse(RingSession.isEnded(app, alarm.id, session))
            val snooze = scheduledFor("studio.garnovik.alarm.SNOOZE").single()
            assertEquals(snoozeCount, shadowOf(snooze.operation).savedIntent.getIntExtra("snooze_count", 0))
            assertEquals(session, shadowOf(snooze.operation).savedIntent.getLongExtra("session_start", 0))
            while (shadowOf(app).nextStartedService != null) Unit
            deliver(snooze.operation!!)
            assertNotNull(generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component!!.className == RingService::class.java.name })
        }

        val root = overlay(0)
        assertEquals(alarm.times[0].display(), root.findViewById<TextView>(R.id.overlayTime).text.toString())
        assertEquals("稍后 5 分钟", root.findViewById<TextView>(R.id.overlaySnooze).text.toString())
        // A click on snooze takes the count from 0 to 1 in the same session.
        root.findViewById<TextView>(R.id.overlaySnooze).performClick()
        snoozedRingsAgain(1)
        // The countdown running out snoozes the same way.
        overlay(1)
        // Idling the main looper 6 s runs past the 5 s ring, so the overlay's countdown snoozes
        // from count 1 to 2.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        snoozedRingsAgain(2)
        // The close button at count 2 ends the session instead of snoozing.
        overlay(2).findViewById<TextView>(R.id.overlayClose).performClick()
        assertTrue(RingSession.isEnded(app, alarm.id, session))
    }

    @Test
    fun widgetAndStatusNotificationShowTheNextRing() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // The widget is created before the alarm is saved, so the later saves and deletes are what
        // refresh it.
        val id = manager.createWidget(AlarmWidgetProvider::class.java, R.layout.widget_alarm)
        // 90 minutes ahead gives a next ring for the widget and the status notification to show.
        val alarm = saved(90)
        val view = manager.getViewFor(id)
        assertEquals(alarm.times[0].display(), view.findViewById<TextView>(R.id.widget_time).text.toString())
        assertEquals("上班", view.findViewById<TextView>(R.id.widget_name).text.toString())
        assertEquals("带伞", view.findViewById<TextView>(R.id.widget_note).text.toString())
        val status = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == "alarm_status" }
        // The status notification uses a custom view, either the normal or the big content view.
        assertNotNull(status.contentView ?: status.bigContentView)

        AlarmAppState(app).updateSettings { it.copy(showStatusIcon = false) }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.none { it.channelId == "alarm_status" })
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component!!.className == GuardService::class.java.name })
        AlarmAppState(app).deleteAlarm(alarm.id)
        // Deleting the only alarm stops GuardService and sets the widget to its "no upcoming
        // alarm" text.
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("没有待响的闹钟", manager.getViewFor(id).findViewById<TextView>(R.id.widget_name).text.toString())
    }
}
