/*
 * Holds the current theme id as Compose state, so composables that read it recompose when it
 * changes; load restores it from SharedPreferences and select persists it.
 */
package studio.garnovik.alarm

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App 内全局主题状态。切换即时生效，并持久化到本地，未知主题回退为 "warm"。 */
object AppThemeState {
    private const val PREFS = "appearance"
    private const val KEY = "theme_id"

    var id: String by mutableStateOf("warm")
        private set

    fun load(context: Context) {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "warm") ?: "warm"
        id = appThemes.firstOrNull { it.id == saved }?.id ?: "warm"
    }

    fun select(context: Context, themeId: String) {
        // Unknown ids are ignored without error, and neither the state nor the preferences change.
        if (appThemes.none { it.id == themeId }) return
        id = themeId
        // apply() writes in the background, so the in-memory id updates before the disk write
        // finishes.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, themeId).apply()
    }
}
