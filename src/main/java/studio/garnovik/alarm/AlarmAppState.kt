package studio.garnovik.alarm

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters
import java.util.UUID

/** 新建闹钟模板:时间点 = 当前时刻,排班空。属某组,锚到 [anchorMonday] 所在周的周一(默认本周)。 */
fun newAlarm(groupId: String, anchorMonday: LocalDate = LocalDate.now()): Alarm {
    // previousOrSame leaves a Monday unchanged and moves any other day back, so a Sunday goes back
    // six days.
    val monday = anchorMonday.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val now = LocalTime.now()
    val ms = System.currentTimeMillis()
    // The id keeps only the first 8 characters of the UUID. The 14 pattern cells equal cycleWeeks
    // 2 times 7 days.
    return Alarm(
        id = "alarm-${UUID.randomUUID().toString().take(8)}",
        groupId = groupId,
        name = "新闹钟",
        times = listOf(AlarmTimeSpec(hour = now.hour, minute = now.minute, label = "")),
        enabled = true,
        cycleWeeks = 2,
        anchorMonday = monday.toString(),
        // 14 格排班,初始全不响
        pattern = List(14) { false },
        holidayWork = true,
        ringDurationSec = 60,
        snoozeMin = 5,
        weather = false,
        sound = "晨间",
        updatedAt = ms,
        createdAt = ms,
    )
}
