package studio.garnovik.alarm

import java.util.UUID

/** 例外:某闹钟某钟点在某天的特殊处理(默认跳过)。 */
data class AlarmException(
    val id: String = UUID.randomUUID().toString(),
    val alarmId: String,
    val timeId: String,
    val date: String,
    val kind: String = "skip",
)
