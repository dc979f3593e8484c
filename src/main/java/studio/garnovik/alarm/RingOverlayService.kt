/*
 * Shows a full-screen system overlay for a ringing alarm when the draw-over-apps permission is
 * granted, and counts down until the ring is snoozed or ended. A main-thread ticker runs once a
 * second. It stops the service as soon as RingUiProbe reports a ring-activity heartbeat newer than
 * the start; otherwise it decrements the countdown and, at zero, calls onTimeout. The Snooze,
 * Close and Open buttons lead to snooze(), close() or openFullPage(). The shared closed flag lets
 * only the first snooze or close take effect. The companion's active flag tracks whether the
 * window is attached.
 */
package studio.garnovik.alarm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

class RingOverlayService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var windowManager: WindowManager? = null
    private var overlay: View? = null

    /**
     * Compared with each incoming id so that a repeated start for the same alarm is ignored.
     */
    private var alarmId: String = ""
    private var timeId: String = ""
    private var sessionStart: Long = 0L
    private var snoozeCount: Int = 0
    private var alarm: Alarm? = null
    private var time: AlarmTimeSpec? = null
    private var secondsLeft: Int = 60
    /**
     * Set once the overlay snoozes, closes or is destroyed. Every action and the ticker check it
     * first, so a second tap or a late tick does nothing.
     */
    private var closed = false
    private var probeBase: Long = 0L

    private val ticker = object : Runnable {
        override fun run() {
            if (closed) return
            // The ring activity has taken over, so the overlay is dropped without cancelling or
            // rescheduling anything. stopSelf leads to onDestroy, which detaches the window.
            if (RingUiProbe.aliveAt > probeBase) {
                Log.i("RingOverlay", "ring activity alive, dismiss overlay")
                closed = true
                handler.removeCallbacksAndMessages(null)
                stopSelf()
                return
            }
            // With a duration of 5, the ticks render 4, 3, 2 and 1, and the fifth tick times out
            // without ever showing 0.
            secondsLeft -= 1
            if (secondsLeft <= 0) {
                onTimeout()
                return
            }
            renderCountdown()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val incomingId = intent?.getStringExtra("alarm_id").orEmpty()
        // With no alarm id there is nothing to show, so the service stops at once.
        if (incomingId.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // TYPE_APPLICATION_OVERLAY windows cannot be added without this permission.
        if (!Settings.canDrawOverlays(this)) {
            Log.w("RingOverlay", "no overlay permission, skip overlay")
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start for the alarm already on screen keeps the running countdown instead of
        // restarting it.
        if (overlay != null && incomingId == alarmId) return START_NOT_STICKY

        alarmId = incomingId
        timeId = intent?.getStringExtra("alarm_time_id").orEmpty()
        sessionStart = intent?.getLongExtra("session_start", 0L) ?: 0L
        snoozeCount = intent?.getIntExtra("snooze_count", 0) ?: 0

        // The alarm is reloaded from AlarmStore. If it no longer exists, nothing is shown.
        val loaded = AlarmStore(this).load().alarms.find { it.id == alarmId }
        if (loaded == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        alarm = loaded
        // An unknown time id falls back to the alarm's first time. If the alarm has no times, time
        // stays null and the display shows 00:00 with the alarm-level defaults.
        time = loaded.times.find { it.id == timeId } ?: loaded.times.firstOrNull()
        secondsLeft = effectiveDuration()
        // Only a ring activity heartbeat newer than this base dismisses the overlay.
        probeBase = RingUiProbe.aliveAt
        showOverlay()
        // Drops the tick chain from any earlier start. Each tick reposts itself, so two chains
        // would count down twice as fast.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(ticker, 1000L)
        return START_NOT_STICKY
    }

    /**
     * Runs after every stopSelf. It clears the active flag that showOverlay set, and closed blocks
     * any queued click.
     */
    override fun onDestroy() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        removeOverlay()
        active = false
        super.onDestroy()
    }

    private fun showOverlay() {
        // Detaches any previous window, so a start for a different alarm never leaves two overlays
        // on screen.
        removeOverlay()
        val wm = getSystemService(WindowManager::class.java) ?: return
        windowManager = wm
        val view = LayoutInflater.from(this).inflate(R.layout.ring_overlay, null)
        // A full-screen window that can appear over the lock screen, turns the screen on and keeps
        // it on while ringing.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.START or Gravity.TOP
        // Short-edges cutout mode, available from API 28, lets the overlay extend into the display
        // cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        try {
            // If adding the window fails, the service stops and the views below are never bound.
            wm.addView(view, params)
            overlay = view
            active = true
        } catch (error: Throwable) {
            Log.w("RingOverlay", "add overlay failed", error)
            stopSelf()
            return
        }
        view.findViewById<TextView>(R.id.overlayTime).text =
            String.format("%02d:%02d", time?.hour ?: 0, time?.minute ?: 0)
        view.findViewById<TextView>(R.id.overlayName).text = alarm?.name ?: "闹钟"
        // A blank note hides its row entirely.
        val note = time?.note?.trim().orEmpty()
        view.findViewById<TextView>(R.id.overlayNote).let {
            if (note.isBlank()) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
                it.text = note
            }
        }
        view.findViewById<TextView>(R.id.overlaySnooze).apply {
            // Shows the same minute count that snooze() schedules.
            text = "稍后 ${effectiveSnoozeMinutes()} 分钟"
            setOnClickListener { snooze() }
        }
        view.findViewById<TextView>(R.id.overlayClose).setOnClickListener { close() }
        view.findViewById<TextView>(R.id.overlayOpen).setOnClickListener { openFullPage() }
        renderCountdown()
        // The view must be focusable and focused to receive key events. Returning true on a BACK
        // key-down consumes it, so the back button cannot dismiss the overlay.
        view.isFocusableInTouchMode = true
        view.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN
        }
        view.requestFocus()
    }

    private fun renderCountdown() {
        // The auto re-ring hint shows only while snoozeCount is below 3, matching the branch in
        // onTimeout.
        overlay?.findViewById<TextView>(R.id.overlayCountdown)?.text = if (snoozeCount < 3) {
            "还有 $secondsLeft 秒 · 到时会自动再响"
        } else {
            "还有 $secondsLeft 秒"
        }
    }

    private fun removeOverlay() {
        val view = overlay ?: return
        try {
            // Removal errors are ignored. overlay is cleared either way, so a later call returns
            // early.
            windowManager?.removeView(view)
        } catch (_: Throwable) {
        }
        overlay = null
    }

    /**
     * Ends the ring: cancels the notification and any pending snooze, ends the ring session,
     * reschedules the alarm's next regular firing from fresh data, refreshes the widget and stops
     * the service.
     */
    private fun close() {
        if (closed) return
        closed = true
        handler.removeCallbacksAndMessages(null)
        val loaded = alarm
        AlarmNotifier.cancel(this, alarmId)
        AlarmScheduler.cancelSnooze(this, alarmId)
        // A session start of 0 or below means none was passed, so the current time is used.
        RingSession.end(this, alarmId, sessionStart.takeIf { it > 0 } ?: System.currentTimeMillis())
        if (loaded != null) {
            try {
                val data = AlarmStore(this).load()
                AlarmScheduler.scheduleAlarm(this, data, loaded)
            } catch (_: Throwable) {
            }
        }
        AlarmWidgetProvider.refresh(this)
        stopSelf()
    }

    /**
     * Unlike close, this keeps the ring session open. It reschedules the regular alarm, then a
     * one-off snooze after effectiveSnoozeMinutes with snoozeCount + 1 and the same session start.
     * A failure is only logged, so the overlay still goes away.
     */
    private fun snooze() {
        if (closed) return
        closed = true
        handler.removeCallbacksAndMessages(null)
        val loaded = alarm
        val currentTime = time
        AlarmNotifier.cancel(this, alarmId)
        if (loaded != null && currentTime != null) {
            try {
                val data = AlarmStore(this).load()
                AlarmScheduler.scheduleAlarm(this, data, loaded)
                AlarmScheduler.scheduleSnooze(
                    context = this,
                    alarm = loaded,
                    time = currentTime,
                    minutes = effectiveSnoozeMinutes(),
                    snoozeCount = snoozeCount + 1,
                    sessionStart = sessionStart.takeIf { it > 0 } ?: System.currentTimeMillis()
                )
            } catch (error: Throwable) {
                Log.w("RingOverlay", "snooze failed", error)
            }
        }
        AlarmWidgetProvider.refresh(this)
        stopSelf()
    }

    private fun onTimeout() {
        if (closed) return
        // An overlay started with snoozeCount 2 snoozes on timeout and passes count 3. One started
        // with count 3 closes instead.
        if (snoozeCount < 3) snooze() else close()
    }

    /**
     * Opens RingActivity with the same ids, session and snooze count, but leaves the overlay and
     * countdown running. Once the activity's heartbeat pushes RingUiProbe.aliveAt past probeBase,
     * the next tick dismisses the overlay. If the launch fails, the countdown simply continues.
     */
    private fun openFullPage() {
        val loaded = alarm ?: return
        val currentTime = time ?: return
        RingLauncher.launch(
            this,
            loaded.id,
            currentTime.id,
            currentTime.hour,
            currentTime.minute,
            sessionStart.takeIf { it > 0 } ?: System.currentTimeMillis(),
            snoozeCount
        )
        renderCountdown()
    }

    private fun effectiveDuration(): Int {
        // A positive per-time value wins, then the alarm's value, then 60, and the result is at
        // least 5. For example, a time value of 0 with an alarm value of 3 gives 5 seconds.
        val value = time?.ringDurationSec?.takeIf { it > 0 } ?: alarm?.ringDurationSec ?: 60
        return value.coerceAtLeast(5)
    }

    private fun effectiveSnoozeMinutes(): Int {
        // Uses the same order with a default of 5 and a floor of 1, so a time value of 0 with an
        // alarm value of 0 gives 1 minute.
        val value = time?.snoozeMin?.takeIf { it > 0 } ?: alarm?.snoozeMin ?: 5
        return value.coerceAtLeast(1)
    }

    companion object {
        /**
         * Volatile so that other threads can read whether an overlay window is attached. Only this
         * service writes it.
         */
        @Volatile
        var active: Boolean = false
            private set

        /**
         * Passes the ids, snooze count and session start to onStartCommand. The clock time is left
         * out because the service reloads it from the stored alarm. A failed startService is
         * logged, not thrown.
         */
        fun start(context: Context, alarmId: String, timeId: String, snoozeCount: Int, sessionStart: Long) {
            val intent = Intent(context, RingOverlayService::class.java).apply {
                putExtra("alarm_id", alarmId)
                putExtra("alarm_time_id", timeId)
                putExtra("snooze_count", snoozeCount)
                putExtra("session_start", sessionStart)
            }
            try {
                context.startService(intent)
            } catch (error: Throwable) {
                Log.w("RingOverlay", "start overlay service failed", error)
            }
        }
    }
}
