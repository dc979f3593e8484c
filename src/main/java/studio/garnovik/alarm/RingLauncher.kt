/*
 * Starts RingActivity for one alarm time, passing ids, clock time, snooze count and session start
 * as intent extras. launch builds the intent through buildIntent and turns any start failure into
 * a false result, after logging it and recording the blocked attempt through markAttempt.
 */
package studio.garnovik.alarm

import android.content.Context
import android.content.Intent
import android.util.Log

object RingLauncher {
    fun buildIntent(
        context: Context,
        alarmId: String,
        timeId: String,
        hour: Int,
        minute: Int,
        sessionStart: Long,
        snoozeCount: Int = 0
    ): Intent {
        return Intent(context, RingActivity::class.java).apply {
            // NEW_TASK lets a non-activity context such as a Service start the activity.
            // SINGLE_TOP with CLEAR_TOP reuses an existing RingActivity, which then gets the new
            // extras through onNewIntent instead of a second ring screen being stacked.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra("alarm_id", alarmId)
            putExtra("alarm_time_id", timeId)
            putExtra("alarm_hour", hour)
            putExtra("alarm_minute", minute)
            putExtra("snooze_count", snoozeCount)
            putExtra("session_start", sessionStart)
        }
    }

    fun launch(
        context: Context,
        alarmId: String,
        timeId: String,
        hour: Int,
        minute: Int,
        sessionStart: Long,
        snoozeCount: Int = 0
    ): Boolean {
        return try {
            context.startActivity(buildIntent(context, alarmId, timeId, hour, minute, sessionStart, snoozeCount))
            true
        } catch (error: Throwable) {
            Log.w("RingLauncher", "launch blocked: ${error.javaClass.simpleName} ${error.message}")
            markAttempt(context, "blocked:${error.javaClass.simpleName}")
            false
        }
    }

    /**
     * Stores the attempt time and note in the ring_diag preferences and swallows any storage
     * error, so this diagnostic write never throws to the caller.
     */
    fun markAttempt(context: Context, note: String) {
        try {
            context.getSharedPreferences("ring_diag", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_attempt_at", System.currentTimeMillis())
                .putString("last_attempt_note", note)
                .apply()
        } catch (_: Throwable) {
        }
    }
}
