/*
 * Bundles one concrete firing date-time with its time spec, alarm and group.
 */
package studio.garnovik.alarm

import java.time.LocalDateTime

data class Occurrence(
    val dateTime: LocalDateTime,
    val time: AlarmTimeSpec,
    val alarm: Alarm,
    val group: AlarmGroup
)
