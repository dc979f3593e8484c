package studio.garnovik.alarm

import java.time.LocalTime
import java.util.UUID

/**
 * 一个响铃钟点。sound、ringDurationSec、snoozeMin 为空或 0 时沿用所属闹钟的设置。
 */
data class AlarmTimeSpec(
    val id: String = UUID.randomUUID().toString(),
    val hour: Int,
    val minute: Int,
    val label: String = "",
    val enabled: Boolean = true,
    val note: String = "",
    val sound: String = "",
    val ringDurationSec: Int = 0,
    val snoozeMin: Int = 0,
) {
    fun localTime(): LocalTime = LocalTime.of(hour, minute)

    /** HH:mm */
    fun display(): String = "%02d:%02d".format(hour, minute)
}
