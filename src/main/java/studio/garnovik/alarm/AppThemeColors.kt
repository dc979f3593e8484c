/*
 * Describes one selectable color palette for the Compose UI, identified by id and shown to users
 * by label.
 */
package studio.garnovik.alarm

import androidx.compose.ui.graphics.Color

/**
 * isDark is the only field with a default, so light palettes may leave it out.
 */
data class AppThemeColors(
    val id: String,
    val label: String,
    val background: Color,
    val surface: Color,
    val ink: Color,
    val inkSoft: Color,
    val muted: Color,
    val line: Color,
    val primary: Color,
    val primaryDeep: Color,
    val primarySoft: Color,
    val deep: Color,
    val green2: Color,
    val sage: Color,
    val sky: Color,
    val isDark: Boolean = false   // 是否深色主题
)
