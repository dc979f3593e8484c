/*
 * Works out, for each alarm, which calendar days it rings on and when its next rings fall, then
 * formats dates and times as short Chinese labels. daySelected picks one of three rules in order:
 * a single date, a fixed day interval, or a weekly pattern that repeats over several weeks.
 * dayAllowed narrows that by holidays and weekends. occurrences walks forward day by day through
 * dayAllowed, while nextForGroup, nextOverall and dayHasRing combine the results across many
 * alarms.
 */
package studio.garnovik.alarm

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * 重复响铃的日历与下一次响铃计算。
 *
 * 周期换算：
 * 1. 以 alarm.anchorDate() 为第 0 周的起点。
 * 2. 对任意日期，weekIndex = floorMod(diffWeeks, cycleWeeks)。
 * 3. 周内星期（周一=0 ... 周日=6）由 1..7 转换得到，便于与 pattern 下标一一对应。
 * 4. daySelected = pattern[weekIndex * 7 + dayOfWeek] 为 true；dayAllowed 另外考虑节假日与周末。
 * 5. 该日开启的响铃时间点对应的 LocalDateTime 若晚于 from，则作为候选。
 */
object NextRingCalculator {

  private val weekNames = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

  /**
   * Snaps the date back to its Monday and counts whole weeks from the anchor. floorMod keeps the
   * result in 0 until cycleWeeks even for dates before the anchor: with cycleWeeks 2, a Monday one
   * week before the anchor gives diff -1 and index 1.
   */
  fun weekIndex(alarm: Alarm, date: LocalDate): Int {
    val start = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val diff = ChronoUnit.WEEKS.between(alarm.anchorDate(), start)
    return Math.floorMod(diff, alarm.cycleWeeks.toLong()).toInt()
  }

  fun currentWeekIndex(alarm: Alarm, today: LocalDate = LocalDate.now()): Int =
    weekIndex(alarm, today)

  /**
   * Rules are tried in order, so a one-shot date overrides an interval, and an interval overrides
   * the pattern. The one-shot check compares against LocalDate.toString, which is ISO yyyy-MM-dd.
   */
  fun daySelected(alarm: Alarm, date: LocalDate): Boolean {
    if (alarm.oneShotDate.isNotBlank()) {
      return date.toString() == alarm.oneShotDate
    }
    if (alarm.intervalDays > 0) {
      val anchor = alarm.anchorDate()
      if (date.isBefore(anchor)) return false
      val diff = java.time.temporal.ChronoUnit.DAYS.between(anchor, date)
      return diff % alarm.intervalDays == 0L
    }
    // For example, week index 1 on a Wednesday (value 3) gives 1*7+2 = 9. An index past the end of
    // pattern counts as not selected.
    val index = weekIndex(alarm, date) * 7 + (date.dayOfWeek.value - 1)
    return index in alarm.pattern.indices && alarm.pattern[index]
  }

  fun scheduleSummary(alarm: Alarm): String {
    if (alarm.oneShotDate.isNotBlank()) return "只响一次"
    if (alarm.intervalDays == 1) return "每天"
    if (alarm.intervalDays > 1) return "每 ${alarm.intervalDays} 天"
    if (alarm.cycleWeeks <= 1) return "每周循环"
    return "${alarm.cycleWeeks} 周循环"
  }

  /**
   * One-shot alarms ignore holidays. Otherwise, when holidayWork is false, a holiday-table entry
   * decides on its own, so a listed Saturday workday still rings. Weekends are skipped only for
   * dates with no entry.
   */
  fun dayAllowed(alarm: Alarm, date: LocalDate): Boolean {
    if (!daySelected(alarm, date)) return false
    if (alarm.oneShotDate.isNotBlank()) return true
    if (!alarm.holidayWork) {
      val info = HolidayRepository.info(date)
      if (info != null) return !info.isOffDay
      if (date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY) return false
    }
    return true
  }

  /** 给定闹钟与起始时刻，返回该闹钟后续最多 limit 个响铃；闹钟或分组未启用返回空。 */
  fun occurrences(
    alarm: Alarm,
    groupEnabled: Boolean,
    from: LocalDateTime = LocalDateTime.now(),
    limit: Int = 3,
    exceptions: List<AlarmException> = emptyList()
  ): List<Occurrence> {
    if (!groupEnabled || !alarm.enabled) return emptyList()
    val effectiveTimes = alarm.effectiveTimes()
    if (effectiveTimes.isEmpty()) return emptyList()

    // The key format must match the lookup below, and the date part is again the ISO form of
    // LocalDate.
    val skipSet = exceptions.asSequence()
      .filter { it.kind == "skip" }
      .map { "${it.alarmId}|${it.timeId}|${it.date}" }
      .toHashSet()

    val results = mutableListOf<Occurrence>()
    val startDay = from.toLocalDate()
    // Offsets 0..370 cover 371 days, so an alarm with rare rings can return fewer than limit
    // results.
    for (offset in 0..370) {
      if (results.size >= limit) break
      val day = startDay.plusDays(offset.toLong())
      if (!dayAllowed(alarm, day)) continue
      for (time in effectiveTimes) {
        if (skipSet.contains("${alarm.id}|${time.id}|$day")) continue
        val target = LocalDateTime.of(day, time.localTime())
        // The check is strict, so a ring at exactly `from` is excluded.
        if (!target.isAfter(from)) continue
        // The group is built from the id only, with an empty name.
        results.add(Occurrence(target, time, alarm, AlarmGroup(alarm.groupId, "")))
        if (results.size >= limit) break
      }
    }
    return results
  }

  /** 返回分组内所有闹钟合计的下次 N 次响铃，按时间升序。 */
  fun nextForGroup(
    data: AppData,
    groupId: String,
    from: LocalDateTime = LocalDateTime.now(),
    limit: Int = 3
  ): List<Occurrence> {
    // An unknown group id yields an empty list. Each alarm contributes at most limit rings, which
    // is enough for the merged sort and take to give the true first limit.
    val group = data.groups.firstOrNull { it.id == groupId } ?: return emptyList()
    val results = mutableListOf<Occurrence>()
    for (alarm in data.alarms.filter { it.groupId == groupId }) {
      results.addAll(occurrences(alarm, group.enabled, from, limit, data.exceptions))
    }
    return results.sortedBy { it.dateTime }.take(limit)
  }

  /** 全局：跨所有闹钟与分组合计的下次 N 次响铃。 */
  fun nextOverall(
    data: AppData,
    from: LocalDateTime = LocalDateTime.now(),
    limit: Int = 3
  ): List<Occurrence> {
    val results = mutableListOf<Occurrence>()
    for (alarm in data.alarms) {
      val group = data.groups.firstOrNull { it.id == alarm.groupId }
      // An alarm whose group is not found is treated as if its group were enabled.
      val groupEnabled = group?.enabled ?: true
      results.addAll(occurrences(alarm, groupEnabled, from, limit, data.exceptions))
    }
    return results.sortedBy { it.dateTime }.take(limit)
  }

  /** 判断某一天是否有闹钟会响铃。 */
  fun dayHasRing(data: AppData, date: LocalDate): Boolean {
    for (alarm in data.alarms) {
      val group = data.groups.firstOrNull { it.id == alarm.groupId }
      val groupEnabled = group?.enabled ?: true
      if (!groupEnabled || !alarm.enabled) continue
      if (!dayAllowed(alarm, date)) continue
      // A day counts once any enabled alarm is allowed that day and has any effective time. Skip
      // exceptions and times already past are not considered.
      if (alarm.effectiveTimes().isNotEmpty()) return true
    }
    return false
  }

  /** 相对时间：相对日期后接 HH:mm。 */
  fun relativeTime(dt: LocalDateTime, now: LocalDateTime = LocalDateTime.now()): String {
    val today = now.toLocalDate()
    val target = dt.toLocalDate()
    // Only the next two days get words; any later or earlier date falls back to month/day and
    // weekday.
    val day = when {
      target == today -> "今天"
      target == today.plusDays(1) -> "明天"
      target == today.plusDays(2) -> "后天"
      else -> "${target.monthValue}/${target.dayOfMonth} ${weekdayName(target)}"
    }
    return "$day ${timeLabel(dt.toLocalTime())}"
  }

  /** 相对日期：今天、明天、后天，否则 M/d 周x。 */
  fun relativeDate(dt: LocalDateTime, now: LocalDateTime = LocalDateTime.now()): String {
    val today = now.toLocalDate()
    val target = dt.toLocalDate()
    return when {
      target == today -> "今天"
      target == today.plusDays(1) -> "明天"
      target == today.plusDays(2) -> "后天"
      else -> "${target.monthValue}/${target.dayOfMonth} ${weekdayName(target)}"
    }
  }

  fun absoluteDate(dt: LocalDateTime): String {
    val target = dt.toLocalDate()
    return "${dt.monthValue}/${dt.dayOfMonth} ${weekdayName(target)}"
  }

  fun countdown(from: LocalDateTime, to: LocalDateTime): String {
    val duration = Duration.between(from, to)
    // Negative spans clamp to zero, and every unit truncates. For example, 90061 seconds gives 1
    // day, 1 hour and 1 minute, which shows as "还有 1 天 1 小时".
    val seconds = duration.seconds.coerceAtLeast(0)
    if (seconds < 60) return "不到 1 分钟"
    val days = seconds / 86400
    val hours = (seconds % 86400) / 3600
    val minutes = (seconds % 3600) / 60
    return when {
      days > 0 -> "还有 $days 天 $hours 小时"
      hours > 0 -> "还有 $hours 小时 $minutes 分"
      else -> "还有 $minutes 分钟"
    }
  }

  fun formatFullDate(date: LocalDate): String {
    val fmt = DateTimeFormatter.ofPattern("yyyy 年 M 月 d 日")
    return "${date.format(fmt)} ${weekdayName(date)}"
  }
  fun formatDate(date: LocalDate): String = "${date.monthValue} 月 ${date.dayOfMonth} 日 ${weekdayName(date)}"

  fun weekName(index: Int): String = "第 ${index + 1} 周"

  fun weekdayName(date: LocalDate): String = weekNames[date.dayOfWeek.value - 1]

  /**
   * The week start is plain anchor arithmetic; it does not snap to Monday the way weekIndex does.
   */
  fun weekStart(anchor: LocalDate, index: Int): LocalDate = anchor.plusWeeks(index.toLong())

  fun weekRange(anchor: LocalDate, index: Int): String {
    val start = weekStart(anchor, index)
    val end = start.plusDays(6)
    return "${start.monthValue}/${start.dayOfMonth}–${end.monthValue}/${end.dayOfMonth}"
  }

  fun weekDays(anchor: LocalDate, index: Int): List<LocalDate> {
    val start = weekStart(anchor, index)
    return (0..6).map { start.plusDays(it.toLong()) }
  }

  /**
   * Seconds are dropped and hour and minute are zero-padded, so 7:05:30 becomes 07:05.
   */
  fun timeLabel(time: LocalTime): String = String.format("%02d:%02d", time.hour, time.minute)

  // 一天中的第几分钟；sortTimes 按此升序排序。
  fun minuteOfDay(time: AlarmTimeSpec): Int = time.hour * 60 + time.minute

  /**
   * sortedBy is stable, so times in the same minute keep their input order.
   */
  fun sortTimes(times: List<AlarmTimeSpec>): List<AlarmTimeSpec> = times.sortedBy { minuteOfDay(it) }
}
