/*
 * Closed set of screen destinations; Group and Edit carry the ids they need.
 */
package studio.garnovik.alarm

sealed interface Route {
    data object Home : Route
    data class Group(val groupId: String) : Route
    data class Edit(val groupId: String, val alarmId: String?) : Route
    data object Weather : Route
    data object Settings : Route
}
