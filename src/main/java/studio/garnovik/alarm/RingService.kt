package studio.garnovik.alarm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * 响铃前台服务：挂响铃通知，循环播放铃声并震动；开了全屏响铃且允许悬浮窗时再起悬浮窗。
 * stop 或会话的最长响铃窗口到期时全部停下。
 */
class RingService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val alarmId = intent?.getStringExtra("alarm_id") ?: run { stopSelf(); return START_NOT_STICKY }
        val timeId = intent.getStringExtra("alarm_time_id").orEmpty()
        val hour = intent.getIntExtra("alarm_hour", 7)
        val minute = intent.getIntExtra("alarm_minute", 20)
        val sessionStart = intent.getLongExtra("session_start", System.currentTimeMillis())
        startForeground(alarmId.hashCode(), AlarmNotifier.build(this, alarmId, timeId, hour, minute, sessionStart))
        current = alarmId

        val data = AlarmStore(this).load()
        val alarm = data.alarms.firstOrNull { it.id == alarmId }
        val time = alarm?.times?.firstOrNull { it.id == timeId } ?: alarm?.times?.firstOrNull { it.hour == hour && it.minute == minute }
        stopSound()
        handler.removeCallbacksAndMessages(null)
        val left = alarm?.let { RingSession.maxWindowMs(it, time) - (System.currentTimeMillis() - sessionStart) }
        // 会话窗口已过的投递不再出声，立即停下。
        if (left != null && left <= 0) { stopSelf(); return START_NOT_STICKY }
        startSound(time?.sound?.takeIf { it.isNotBlank() } ?: alarm?.sound ?: "")
        if (data.settings.fullScreenRing && Settings.canDrawOverlays(this)) {
            RingOverlayService.start(this, alarmId, timeId, intent.getIntExtra("snooze_count", 0), sessionStart)
        }
        if (left != null) handler.postDelayed({ stopSelf() }, left)
        return START_NOT_STICKY
    }

    private fun startSound(value: String) {
        val candidates = listOfNotNull(AlarmSound.uri(this, value), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)).distinct()
        for (uri in candidates) {
            val mp = MediaPlayer()
            try {
                mp.setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                )
                mp.setDataSource(this, uri)
                mp.isLooping = true
                mp.prepare()
                mp.start()
                player = mp
                playing = uri.toString()
                break
            } catch (_: Throwable) {
                mp.release()
            }
        }
        runCatching {
            vibrator = getSystemService(Vibrator::class.java)
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 650, 350, 650), 0))
        }
    }

    private fun stopSound() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        playing = null
        runCatching { vibrator?.cancel() }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        stopSound()
        current = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        /** 正在响的闹钟 id；没有则为 null。 */
        @Volatile
        var current: String? = null
            private set

        /** 正在播放的铃声 URI。 */
        @Volatile
        var playing: String? = null
            private set

        fun start(context: Context, alarmId: String, timeId: String, hour: Int, minute: Int, sessionStart: Long, snoozeCount: Int = 0) {
            val intent = Intent(context, RingService::class.java)
                .putExtra("alarm_id", alarmId)
                .putExtra("alarm_time_id", timeId)
                .putExtra("alarm_hour", hour)
                .putExtra("alarm_minute", minute)
                .putExtra("session_start", sessionStart)
                .putExtra("snooze_count", snoozeCount)
            ContextCompat.startForegroundService(context, intent)
        }

        /** 只停这个闹钟的响铃；别的闹钟正在响时不动。 */
        fun stop(context: Context, alarmId: String) {
            if (current != null && current != alarmId) return
            context.stopService(Intent(context, RingService::class.java))
        }
    }
}
