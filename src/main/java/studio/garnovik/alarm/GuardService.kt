/*
 * Keeps a silent, minimum-priority foreground service running while alarms are enabled and the
 * guard setting is on, and re-arms all stored alarms every ten minutes. Callers use sync, which
 * either starts the service with startForegroundService or stops it. onCreate and onStartCommand
 * both call startForeground with the same notification id, so each start request re-promotes the
 * service. The main-thread handler chains the tick runnable, which reloads AlarmStore, reschedules
 * every alarm, refreshes the KeepAliveProbe heartbeat and posts itself again; onDestroy removes
 * the tick to end that chain.
 */
package studio.garnovik.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * 闹钟守护服务：存在「已启用的闹钟」时，以低优先级前台服务维持进程常驻，
 * 降低被系统清理的概率；定期重排闹钟兜底。
 * 无任何启用的闹钟（或用户关闭守护）时由 [sync] 停止服务。
 */
class GuardService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // Any failure while loading or rescheduling is swallowed, so the heartbeat and the
            // next post still happen.
            try { AlarmScheduler.rescheduleAll(this@GuardService, AlarmStore(this@GuardService).load()) } catch (_: Throwable) {}
            KeepAliveProbe.markAlive(this@GuardService)
            // Reposting itself from inside run keeps one pending tick at a time: 10 * 60_000 ms =
            // 600,000 ms, or ten minutes.
            handler.postDelayed(this, 10 * 60_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIF_ID, buildNotification(this))
        KeepAliveProbe.markAlive(this)      // 守护启动也刷新心跳
        // The first tick comes ten minutes after creation, not at once, so the heartbeat set above
        // covers startup.
        handler.postDelayed(tick, 10 * 60_000L)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reusing NOTIF_ID replaces the shown notification instead of adding a second one;
        // START_STICKY asks the system to recreate the service after it is killed.
        startForeground(NOTIF_ID, buildNotification(this))
        return START_STICKY
    }

    override fun onDestroy() { handler.removeCallbacks(tick); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "alarm_guard"
        private const val NOTIF_ID = 23075

        /** 根据是否存在已启用闹钟，启动或停止守护服务。 */
        fun sync(context: Context, hasEnabledAlarm: Boolean) {
            // 可关闭守护：用户在设置里关闭后，即使有闹钟也不再常驻。
            if (hasEnabledAlarm && AlarmStore(context).load().settings.guardEnabled) start(context) else stop(context)
        }

        private fun start(context: Context) {
            // A start that throws is dropped silently, and sync reports nothing back to its
            // caller.
            try { ContextCompat.startForegroundService(context, Intent(context, GuardService::class.java)) } catch (_: Throwable) {}
        }

        private fun stop(context: Context) {
            try { context.stopService(Intent(context, GuardService::class.java)) } catch (_: Throwable) {}
        }

        private fun buildNotification(context: Context): android.app.Notification {
            createChannel(context)
            // The fixed request code NOTIF_ID with FLAG_UPDATE_CURRENT means each rebuild reuses
            // and updates the same PendingIntent.
            val launch = android.app.PendingIntent.getActivity(
                context, NOTIF_ID,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
            )
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_alarm)
                .setContentTitle("巡山闹钟")
                .setContentText("闹钟守护中 · 到点会响")
                .setPriority(NotificationCompat.PRIORITY_MIN)   // 最低优先级，不打扰
                .setSilent(true)                               // 绝不发声
                .setShowWhen(false)
                .setOngoing(true)
                .setContentIntent(launch)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()
        }

        private fun createChannel(context: Context) {
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            // An existing channel is returned early, so changes to the settings below do not reach
            // a channel already created.
            if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
            val ch = NotificationChannel(CHANNEL_ID, "闹钟守护", NotificationManager.IMPORTANCE_MIN).apply {
                description = "有启用闹钟时保持后台守护，降低被系统清理的概率"
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
            }
            mgr.createNotificationChannel(ch)
        }
    }
}
