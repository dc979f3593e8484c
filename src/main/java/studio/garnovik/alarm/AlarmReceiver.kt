/*
 * Handles a fired alarm broadcast. It drops firings whose alarm, time or session is gone, begins
 * the ring session, posts the notification and, if enabled, opens the full-screen page. It then
 * turns off bound-date one-shot alarms and reschedules from stored data. The checks come before
 * RingSession.begin, so a disabled, deleted or ended alarm never starts ringing.
 */
package studio.garnovik.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val alarmId = intent.getStringExtra("alarm_id") ?: return
        val alarmTimeId = intent.getStringExtra("alarm_time_id").orEmpty()
        val hour = intent.getIntExtra("alarm_hour", 7)
        val minute = intent.getIntExtra("alarm_minute", 20)
        val snoozeCount = intent.getIntExtra("snooze_count", 0)
        // A missing or non-positive session start marks a fresh firing and is stamped with the
        // current time. That value is then passed to every later call.
        val sessionStart = intent.getLongExtra("session_start", 0L).let { if (it <= 0L) System.currentTimeMillis() else it }

        val data = AlarmStore(context).load()
        val alarm = data.alarms.firstOrNull { it.id == alarmId }
        // Cancelling both the alarm and the snooze pending intents stops a removed or disabled
        // alarm from firing again.
        if ((alarm == null) || !alarm.enabled) {
            // 闹钟已被关闭或删除，清理可能残留的 PendingIntent / 通知后直接返回
            AlarmNotifier.cancel(context, alarmId)
            AlarmScheduler.cancelAlarm(context, alarmId)
            AlarmScheduler.cancelSnooze(context, alarmId)
            return
        }

        // 只响仍存在的设定时间
        if (alarmTimeId.isNotBlank() && alarm.times.none { it.id == alarmTimeId }) {
            AlarmNotifier.cancel(context, alarmId)
            return
        }
        if (RingSession.isEnded(context, alarmId, sessionStart)) {
            AlarmNotifier.cancel(context, alarmId)
            return
        }
        RingSession.begin(context, alarmId, sessionStart)

        // 先发通知并启动响铃服务；开启全屏响铃时再尝试直接拉起响铃页
        AlarmNotifier.show(context, alarmId, alarmTimeId, hour, minute, snoozeCount, sessionStart)
        if (data.settings.fullScreenRing) {
            val opened = RingLauncher.launch(context, alarmId, alarmTimeId, hour, minute, sessionStart, snoozeCount)
            RingLauncher.markAttempt(context, "receiver:launched=$opened")
        }

        // 绑定日期的一次性闹钟响过后自动关闭
        try {
            val store = AlarmStore(context)
            // Data is reloaded instead of reusing the earlier snapshot, so the save writes the
            // store's current content with only this alarm disabled.
            val fresh = store.load()
            val me = fresh.alarms.firstOrNull { it.id == alarmId }
            if (me != null && me.oneShotDate.isNotBlank() && me.enabled) {
                val now = System.currentTimeMillis()
                val updated = fresh.alarms.map { if (it.id == alarmId) it.copy(enabled = false, updatedAt = now) else it }
                val nextData = fresh.copy(alarms = updated)
                store.save(nextData)
                AlarmScheduler.rescheduleAll(context, nextData)
            }
        } catch (t: Throwable) { Log.w("AlarmReceiver", "one-shot auto disable failed", t) }

        // 响过后重排一次，更新下次响起时间
        try { AlarmScheduler.rescheduleAll(context, AlarmStore(context).load()) } catch (t: Throwable) { Log.w("AlarmReceiver", "reschedule after ring failed", t) }
        // 桌面小组件随之刷新
        AlarmWidgetProvider.refresh(context)
    }
}
