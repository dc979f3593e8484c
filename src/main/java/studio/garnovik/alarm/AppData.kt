package studio.garnovik.alarm

import java.time.LocalDateTime

/** 本机保存的全部数据：编组、闹钟、例外、删除墓碑与设置。 */
data class AppData(
    val groups: List<AlarmGroup> = emptyList(),
    val alarms: List<Alarm> = emptyList(),
    val exceptions: List<AlarmException> = emptyList(),
    val tombstones: List<Tombstone> = emptyList(),
    val settings: AppSettings = AppSettings(),
)

/** 该闹钟在这份数据里的下一次响铃：带上所属编组的开关（编组不存在视为开启）与例外。 */
fun AppData.nextRing(alarm: Alarm, from: LocalDateTime = LocalDateTime.now()): Occurrence? =
    NextRingCalculator.occurrences(alarm, groups.firstOrNull { it.id == alarm.groupId }?.enabled ?: true, from, 1, exceptions).firstOrNull()
