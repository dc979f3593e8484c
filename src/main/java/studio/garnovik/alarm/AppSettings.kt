/*
 * Bundles the app's user preferences into one immutable value with a default for each field.
 */
package studio.garnovik.alarm

/**
 * As a data class, edits go through copy(), which keeps every field not named.
 */
data class AppSettings(
    val themeId: String = "",
    val showNewAlarmButton: Boolean = true,
    val autoSortAlarms: Boolean = false,
    val showStatusIcon: Boolean = true,
    val saveToastEnabled: Boolean = false,
    val updatePrompt: String = "auto",
    val autoSaveMode: String = "month",
    val guardEnabled: Boolean = true,
    val hideKeepAliveWarning: Boolean = false,
    val fullScreenRing: Boolean = true,
    val notifCountdown: Boolean = true,
    val updatedAt: Long = 0L
)
