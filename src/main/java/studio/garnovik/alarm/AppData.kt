package studio.garnovik.alarm

/** 本机保存的全部数据：编组、闹钟、例外、删除墓碑与设置。 */
data class AppData(
    val groups: List<AlarmGroup> = emptyList(),
    val alarms: List<Alarm> = emptyList(),
    val exceptions: List<AlarmException> = emptyList(),
    val tombstones: List<Tombstone> = emptyList(),
    val settings: AppSettings = AppSettings(),
)
