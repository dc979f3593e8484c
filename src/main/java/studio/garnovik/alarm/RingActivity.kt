/*
 * Runs the full-screen ring UI for one alarm time. onCreate resolves the alarm and time from
 * intent extras against AlarmStore data, checks that the ring session is still live, arms a
 * main-thread watchdog, then shows RingScreen with a countdown. Every way out (dismiss, snooze,
 * countdown expiry, watchdog expiry, or onResume finding the session over) sets handled, stops
 * sound and cancels the alarm's notification before finish. onDestroy reads handled and
 * reschedules the alarm after a handled non-preview ring, while preview mode skips sessions, the
 * countdown and all scheduling.
 */
package studio.garnovik.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import kotlinx.coroutines.delay

/**
 * Needs alarm extras in its intent, and finishes at once when neither the alarm nor any of its
 * times can be found in the store.
 */
class RingActivity : ComponentActivity() {
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * Set by every exit path. It keeps the watchdog from acting after another exit and makes
     * onDestroy reschedule, and unlike the Compose settled flag it is an activity field rather
     * than UI state.
     */
    private var handled = false
    /**
     * Snoozes already taken in this ring chain. scheduleSnooze receives it plus one, and once it
     * reaches 3 the countdown ends the ring instead of snoozing again.
     */
    private var snoozeCount = 0
    private var currentAlarm: Alarm? = null
    private var currentTime: AlarmTimeSpec? = null
    /**
     * When true, onCreate creates no session or watchdog, the countdown does not run, and no
     * dismiss, snooze or onDestroy path does scheduling work.
     */
    private var preview = false

    // 本次铃声会话的起铃时刻（见 RingSession），用于识别“这次铃已被结束”。
    private var sessionStart = 0L

    // 看门人：最长响铃窗口到期仍无人处理时自动停铃，连会话带通知一起收拾干净。
    private val watchdog = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 在线标记放在最前面，先于后面任何可能抛异常的步骤。
        RingUiProbe.setAliveAt(System.currentTimeMillis())
        // 记录界面起来的时刻；全程包死：诊断永远不得影响响铃主线。
        try {
            getSharedPreferences("ring_diag", Context.MODE_PRIVATE).edit() //
                .putLong("last_ui_at", System.currentTimeMillis()).apply()
        } catch (_: Throwable) { }
        // edge-to-edge，状态栏图标使用浅色。
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = false

        // 锁屏上也能显示本界面并点亮屏幕（API 27+）。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // KEEP_SCREEN_ON 让铃声期间屏幕一直亮着。
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        // Either id may be missing. Hour and minute default to 7:20 and are only used to pick a
        // time when timeId matches none.
        val alarmId = intent.getStringExtra("alarm_id")
        val timeId = intent.getStringExtra("alarm_time_id")
        val hour = intent.getIntExtra("alarm_hour", 7)
        val minute = intent.getIntExtra("alarm_minute", 20)
        snoozeCount = intent.getIntExtra("snooze_count", 0)
        preview = intent.getBooleanExtra("preview", false)

        val store = AlarmStore(this)
        val data = store.load()
        // Lookup order is the alarm id, then any alarm owning the time id. If both fail, the
        // leftover notification is cancelled (with an empty id when alarmId is null) and the
        // activity ends.
        val alarm = data.alarms.firstOrNull { it.id == alarmId }
            ?: data.alarms.firstOrNull { a -> a.times.any { it.id == timeId } } ?: run {
                AlarmNotifier.cancel(this, alarmId ?: "")  // 闹钟已不存在，连带取消残留提醒
                finish(); return
            }
        // Time fallback is the exact id, then the same hour and minute, then the alarm's first
        // time. An alarm with no times finishes the activity.
        val time = alarm.times.firstOrNull { it.id == timeId }
            ?: alarm.times.firstOrNull { it.hour == hour && it.minute == minute }
            ?: alarm.times.firstOrNull() ?: run {
                AlarmNotifier.cancel(this, alarm.id)
                finish(); return
            }

        currentAlarm = alarm
        currentTime = time

        // 预览不建会话；否则优先用意图带来的起铃时刻，没有再查已记录的会话。
        val explicitStart = intent.getLongExtra("session_start", 0L)
        // An intent value of 0 or less counts as absent, so the recorded session start is used
        // instead.
        sessionStart = if (preview) 0L else
            if (explicitStart > 0L) explicitStart else RingSession.startOf(this, alarm.id)
        if (!preview) {
            val window = RingSession.maxWindowMs(alarm, time)
            // With no session the elapsed time is Long.MAX_VALUE, but that case exits just below
            // regardless.
            val ringingForMs = if (sessionStart > 0L) System.currentTimeMillis() - sessionStart else Long.MAX_VALUE
            // Example: a 600000 ms window and a start 700000 ms ago make ended true, so the
            // session is ended and the screen finishes. With start 0 it finishes without calling
            // RingSession.end.
            val ended = sessionStart > 0L &&
                (ringingForMs > window || RingSession.isEnded(this, alarm.id, sessionStart))
            // 没有会话、已超出最长响铃窗口或会话已被结束：不再响铃。
            if (sessionStart <= 0L || ended) {
                // 会话已被结束时连带取消提醒。
                if (sessionStart > 0L && RingSession.isEnded(this, alarm.id, sessionStart)) {
                    AlarmNotifier.cancel(this, alarm.id)
                }
                if (sessionStart > 0L) RingSession.end(this, alarm.id, sessionStart)
                finish(); return
            }
            // 看门：用本次的 sessionStart，到最长响铃窗口时自动停铃。
            val startedAt = sessionStart
            // The delay is the window still left, but at least 1000 ms: a 600000 ms window with
            // 599500 ms already rung gives 500, raised to 1000. The callback captures startedAt so
            // it ends exactly this session.
            watchdog.postDelayed({
                if (!handled) {
                    handled = true
                    stopSound()
                    AlarmNotifier.cancel(this, alarm.id)
                    AlarmScheduler.cancelSnooze(this, alarm.id)
                    // 链断了会话也要合上。
                    RingSession.end(this, alarm.id, startedAt)
                    finish()
                }
            }, (window - ringingForMs).coerceAtLeast(1000))
        }
        if (preview) startSound()

        val group = data.groups.firstOrNull { it.id == alarm.groupId }

        setContent {
            XunshanTheme {
                // Seconds the screen counts down before acting on its own; see effectiveDuration
                // for the fallback chain.
                val totalSec = effectiveDuration()
                // 倒计时剩余秒数，remember 住以免重组时被重置。
                var remaining by remember { mutableIntStateOf(totalSec) }
                // 已处理标记：防止重复贪睡或关闭。
                val settled = remember { mutableStateOf(false) }

                // 响铃时屏蔽返回键。
                BackHandler(true) { }

                // 倒计时；预览不倒计时。归零后自动贪睡，贪睡已满 3 次则直接结束。
                LaunchedEffect(Unit) {
                    if (preview) return@LaunchedEffect
                    // Ticks once a second. A button press sets settled, which stops the loop and
                    // makes the code after it return early.
                    while (remaining > 0 && !settled.value) {
                        delay(1000)
                        remaining -= 1
                    }
                    if (settled.value) return@LaunchedEffect
                    // With snoozeCount 0, 1 or 2 the screen auto-snoozes. At 3 it stops, ends the
                    // session and schedules the next regular ring with no snooze.
                    if (snoozeCount < 3) {
                        settled.value = true
                        doSnooze()               // 无人值守：自动贪睡
                    } else {
                        settled.value = true
                        handled = true
                        stopSound()
                        AlarmNotifier.cancel(this@RingActivity, alarm.id)
                        RingSession.end(this@RingActivity, alarm.id, sessionStart)
                        scheduleNext()
                        finish()
                    }
                }

                // onSnooze ignores presses once the screen is settled, while onDismiss sets
                // settled without checking it first.
                RingScreen(
                    alarm = alarm,
                    time = time,
                    group = group,
                    remaining = remaining,
                    totalSec = totalSec,
                    snoozeMin = effectiveSnoozeMinutes(),
                    snoozeCount = snoozeCount,
                    onSnooze = {
                        // 已处理过则忽略重复点击。
                        if (settled.value) return@RingScreen
                        settled.value = true
                        doSnooze()
                    },
                    onDismiss = {
                        settled.value = true
                        handled = true
                        stopSound()
                        if (!preview) {
                            // 关闭即收尾：结束会话、取消贪睡、取消提醒，并立即排程后续。
                            RingSession.end(this@RingActivity, alarm.id, sessionStart)
                            AlarmScheduler.cancelSnooze(this@RingActivity, alarm.id)
                            AlarmNotifier.cancel(this@RingActivity, alarm.id)
                            scheduleNext()
                        }
                        // 开了出行天气的闹钟，关闭后打开天气页；预览不跳。
                        if (!preview && alarm.weather) WeatherAfterRingActivity.launch(this@RingActivity, alarm.id)
                        finish()
                    }
                )
            }
        }
    }

    // 回到前台时，若已超出最长响铃窗口或会话已被结束，就停铃退出。
    override fun onResume() {
        super.onResume()
        // There is nothing to check for previews, or when the session start is 0 or less.
        if (preview || sessionStart <= 0L) return
        val a = currentAlarm ?: return
        val window = RingSession.maxWindowMs(a, currentTime)
        val expired = System.currentTimeMillis() - sessionStart > window
        // Setting handled here makes onDestroy reschedule the alarm after this exit too.
        if (expired || RingSession.isEnded(this, a.id, sessionStart)) {
            handled = true
            stopSound()
            AlarmNotifier.cancel(this, a.id)
            finish()
        }
    }

    // 供按钮与倒计时归零后的自动贪睡共用。
    private fun doSnooze() {
        // handled is set first so a pending watchdog does nothing during this exit. The next
        // regular ring is scheduled before the snooze.
        handled = true
        stopSound()
        val a = currentAlarm ?: run { finish(); return }
        val t = currentTime ?: run { finish(); return }
        AlarmNotifier.cancel(this, a.id)
        if (preview) {
            finish()
        } else {
            // 先立即排程后续，再安排贪睡。
            scheduleNext()
            // The snooze count goes up by one and the same session start is passed along, so the
            // snoozed ring continues this session's window.
            AlarmScheduler.scheduleSnooze(this, a, t, effectiveSnoozeMinutes(), snoozeCount + 1, sessionStart)
            finish()
        }
    }

    /** 重新排程该闹钟后面的响铃，并刷新桌面小部件。 */
    private fun scheduleNext() {
        // Loads the store again rather than reusing the copy read in onCreate, so scheduling uses
        // what is stored at this moment.
        val a = currentAlarm ?: return
        val s = AlarmStore(this).load()
        AlarmScheduler.scheduleAlarm(this, s, a)
        AlarmWidgetProvider.refresh(this)
    }

    /**
     * The per-time duration wins when above 0, else the alarm's, else 60, never under 5 s. For
     * example, time 0 and alarm 3 gives 5.
     */
    private fun effectiveDuration(): Int =
        (currentTime?.ringDurationSec?.takeIf { it > 0 } ?: currentAlarm?.ringDurationSec ?: 60).coerceAtLeast(5)

    /**
     * Same fallback for snooze: per-time minutes above 0, else the alarm's value, else 5, and at
     * least 1.
     */
    private fun effectiveSnoozeMinutes(): Int =
        (currentTime?.snoozeMin?.takeIf { it > 0 } ?: currentAlarm?.snoozeMin ?: 5).coerceAtLeast(1)

    private fun startSound() {
        // 本时刻专用铃声优先，其次闹钟铃声，最后内置默认铃声。
        val key = currentTime?.sound?.takeIf { it.isNotBlank() } ?: currentAlarm?.sound ?: AlarmSound.DEFAULT
        // 优先自定义 URI，失败回退到系统闹钟/通知铃（各级均防崩）。
        val candidates = listOfNotNull(
            AlarmSound.uri(this, key),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        ).distinct()
        // Tries each distinct URI in order and keeps the first that prepares and starts. A failure
        // releases that player and moves on, so player stays null if every candidate fails.
        for (uri in candidates) {
            var created: MediaPlayer? = null
            try {
                created = MediaPlayer()
                player = created.apply {
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                    setDataSource(this@RingActivity, uri)
                    isLooping = true
                    prepare()
                    start()
                }
                break
            } catch (_: Throwable) {
                try { created?.release() } catch (_: Throwable) {}
                player = null
            }
        }
        // 循环震动。
        try {
            // The waveform runs 650 ms on, 350 ms off and 650 ms on; repeat index 0 restarts it
            // from the beginning until stopSound cancels it.
            vibrator = getSystemService(Vibrator::class.java)
            vibrator?.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 650, 350, 650), 0)
            )
        } catch (_: Throwable) {}
    }

    private fun stopSound() {
        // Each step is guarded on its own, so a failing stop still lets release and the vibration
        // cancel run. A repeat call skips the player because it was cleared.
        try { player?.stop() } catch (_: Throwable) {}
        try { player?.release() } catch (_: Throwable) {}
        player = null
        try { vibrator?.cancel() } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        // Removes any pending watchdog so it cannot run against a destroyed activity.
        watchdog.removeCallbacksAndMessages(null)
        super.onDestroy()
        stopSound()
        // 用户点关/贪睡后，立即清掉已显示的提醒并恢复下一次排程。
        if (!preview && handled) {
            // Runs even after dismiss or snooze already scheduled the next ring. It reloads the
            // store and applies the alarm's schedule once more.
            currentAlarm?.let {
                AlarmNotifier.cancel(this, it.id)
                val s = AlarmStore(this).load()
                AlarmScheduler.scheduleAlarm(this, s, it)
            }
        }
    }
}
