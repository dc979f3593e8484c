package studio.garnovik.alarm

import java.time.LocalDate

/**
 * 闹钟模型。
 *
 * 一个闹钟 = 一组钟点(times)+ 全局参数(holidayWork 等)+ 一份循环排班(pattern)。
 * 时间表达为 (hour, minute) 列表,允许同一天多次响铃。
 */
data class Alarm(
    val id: String,
    /** 归属的闹钟组 id。 */
    val groupId: String,
    val name: String,
    /** 响铃时间(一天里多个点)。 */
    val times: List<AlarmTimeSpec>,
    val enabled: Boolean = true,
    /** 排班周数(默认 2 = 双周)。 */
    val cycleWeeks: Int = 2,
    /** 周一日期(ISO yyyy-MM-dd)。 */
    val anchorMonday: String,
    val pattern: List<Boolean>,
    /** 法定节假日是否仍响。 */
    val holidayWork: Boolean = true,
    val ringDurationSec: Int = 60,
    val snoozeMin: Int = 5,
    val weather: Boolean = false,
    val sound: String = "晨间",
    /** 循环间隔天数。 */
    val intervalDays: Int = 0,
    /** 单次日期(ISO yyyy-MM-dd);空 = 无。 */
    val oneShotDate: String = "",
    /** 卡片颜色 hex,如 "#FFAB91";空 = 未设置。 */
    val cardColorHex: String = "",
    val updatedAt: Long = 0,
    val createdAt: Long = 0,
) {
    /**
     * Throws DateTimeParseException if anchorMonday is not ISO yyyy-MM-dd. Nothing here checks
     * that the date is a Monday, so callers depend on it being stored already normalised, as
     * newAlarm does.
     */
    fun anchorDate(): LocalDate = LocalDate.parse(anchorMonday)

    /** 启用的钟点,按当天时刻排序。 */
    fun effectiveTimes(): List<AlarmTimeSpec> =
        times.filter { it.enabled }.sortedBy { it.hour * 60 + it.minute }
}
