/*
 * Handles a dismiss broadcast for one alarm. It resolves the ring session, ends it, removes the
 * notification, cancels any snooze and reschedules from stored data.
 */
package studio.garnovik.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 关闭响铃的广播:结束响铃会话、撤下通知,再取消贪睡并重排全部闹钟。
 */
class AlarmDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val alarmId = intent.getStringExtra("alarm_id") ?: return
        // A missing or non-positive extra falls back to RingSession.startOf.
        val sessionStart = intent.getLongExtra("session_start", 0L)
            .takeIf { it > 0 } ?: RingSession.startOf(context, alarmId)
        // With no known session, only the notification is removed.
        if (sessionStart <= 0L) {
            AlarmNotifier.cancel(context, alarmId)
            return
        }

        // 先结束会话、撤通知,再取消贪睡并重排系统闹钟。
        RingSession.end(context, alarmId, sessionStart)
        AlarmNotifier.cancel(context, alarmId)
        // Each step is guarded separately so one failure still lets the next run.
        try {
            AlarmScheduler.cancelSnooze(context, alarmId)
        } catch (t: Throwable) {
            Log.w("AlarmDismiss", "cancel snooze failed", t)
        }

        try {
            AlarmScheduler.rescheduleAll(context, AlarmStore(context).load())
        } catch (t: Throwable) {
            Log.w("AlarmDismiss", "reschedule after dismiss failed", t)
        }
    }
}
