/*
 * Holds one date's holiday name and whether that date is off.
 */
package studio.garnovik.alarm

data class HolidayInfo(val date: String, val name: String, val isOffDay: Boolean)
