/*
 * Builds the ongoing alarm notification and keeps its channel in the right shape. show only makes
 * sure the channel exists and hands ringing to RingService. build reads the alarm and its time
 * from AlarmStore and assembles the notification: a tap, or the full-screen intent when that
 * setting is on, opens RingActivity, and a swipe or the action button broadcasts to
 * AlarmDismissReceiver. cancel stops the service and removes the notification whose id is the
 * alarm id's hash.
 */
package studio.garnovik.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * 闹钟响铃通知的构建点。
 *
 * 常驻通知点击进入响铃页；开启全屏响铃时同时带 fullScreenIntent。
 * 通知上有一个“结束这次”按钮，刷掉通知与点按钮都广播给 AlarmDismissReceiver 收尾。
 */
object AlarmNotifier {

    /**
     * The system fixes channel settings once the channel is created, so createChannel checks this
     * id's importance and lockscreen visibility and rebuilds the channel when they differ.
     */
    private const val CHANNEL_ID = "alarm_ring"
    private const val TAG = "AlarmNotifier"

    fun show(context: Context, alarmId: String, timeId: String, hour: Int, minute: Int, snoozeCount: Int, sessionStart: Long) {
        createChannel(context)
        // 交给前台服务响铃并挂常驻通知
        RingService.start(context, alarmId, timeId, hour, minute, sessionStart, snoozeCount)
    }
    fun build(context: Context, alarmId: String, timeId: String, hour: Int, minute: Int, sessionStart: Long): Notification {
        createChannel(context)
        val data = AlarmStore(context).load()
        val alarm = data.alarms.firstOrNull { it.id == alarmId }
        // The time is matched by id first and by hour and minute when the id is blank or gone. For
        // example, timeId "" with 7:05 picks the first 07:05 entry.
        val time = alarm?.times?.firstOrNull { it.id == timeId }
            ?: alarm?.times?.firstOrNull { it.hour == hour && it.minute == minute }
        val title = alarm?.name ?: "闹钟"
        // With no matching time the text is built from the raw values, so hour 7, minute 5 gives
        // "07:05". A non-blank trimmed note replaces the tap hint after the dot.
        val timeText = time?.display() ?: "%02d:%02d".format(hour, minute)
        val note = time?.note?.trim().orEmpty()
        val content = if (note.isNotBlank()) "$timeText · $note" else "$timeText · 点击关闭"
        // 点击/全屏通知都直接拉起响铃页（hour/minute 一并带上）
        val ringActivityIntent = Intent(context, RingActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("alarm_id", alarmId)
            putExtra("alarm_time_id", timeId)
            putExtra("alarm_hour", hour)
            putExtra("alarm_minute", minute)
            putExtra("snooze_count", 0)
            putExtra("session_start", sessionStart)
        }
        // Request codes add 2000 and 3000 to the alarm id's hash so one alarm's activity and
        // broadcast PendingIntents stay distinct. FLAG_UPDATE_CURRENT swaps in the new extras,
        // such as sessionStart, when a PendingIntent is reused.
        val ringPendingIntent = PendingIntent.getActivity(
            context, alarmId.hashCode() + 2000, ringActivityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // 刷掉通知或点“结束这次”时广播回来收尾
        val deleteIntent = Intent(context, AlarmDismissReceiver::class.java).apply {
            putExtra("alarm_id", alarmId)
            putExtra("session_start", sessionStart)
        }
        // One PendingIntent serves as both the delete intent and the action, so a swipe and a
        // button press reach the receiver with the same alarm id and session start.
        val deletePendingIntent = PendingIntent.getBroadcast(
            context, alarmId.hashCode() + 3000, deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val fullScreen = data.settings.fullScreenRing
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle(title)
            .setContentText(content)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSilent(true) // 通知本身静音
        // 开启全屏响铃时才带 fullScreenIntent
        if (fullScreen) builder.setFullScreenIntent(ringPendingIntent, true)
        return builder
            .setContentIntent(ringPendingIntent)
            .setDeleteIntent(deletePendingIntent)
            .addAction(0, "结束这次", deletePendingIntent)
            .build()
    }

    fun cancel(context: Context, alarmId: String) {
        RingService.stop(context, alarmId)
        try {
            // Any exception is swallowed, so a failing notification manager call cannot break the
            // cancel path after the service has stopped.
            NotificationManagerCompat.from(context).cancel(alarmId.hashCode())
        } catch (_: Throwable) {}
    }

    private fun createChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val existing = nm.getNotificationChannel(CHANNEL_ID)
        // It returns early only when importance is high and lockscreen visibility is public. Any
        // other existing channel is deleted and created again below.
        if (existing != null && existing.importance == NotificationManager.IMPORTANCE_HIGH && existing.lockscreenVisibility == Notification.VISIBILITY_PUBLIC) return
        // NotificationChannel 的重要性/可见性/声音在首次创建时固化，
        // 之后再 createNotificationChannel 带新值也不生效，所以检测参数不对就删掉重建。
        if (existing != null) {
            try { nm.deleteNotificationChannel(CHANNEL_ID) } catch (t: Throwable) { Log.w(TAG, "delete channel failed", t) }
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            "闹钟响铃",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "闹钟到点时全屏提醒"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 500, 300, 500)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(null, null) // 静音通知
            enableLights(true)
            setBypassDnd(true)
        }
        nm.createNotificationChannel(channel)
    }

}
