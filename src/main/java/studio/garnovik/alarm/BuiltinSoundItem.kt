/*
 * Renders one built-in sound as a selectable row. The row is marked selected or previewing when
 * its value equals the current selection or preview, and it hands the preview tap to
 * togglePreview.
 */
package studio.garnovik.alarm

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.BuiltinSoundItem(
    sound: Pair<String, String>,
    selected: String,
    previewing: String?,
    context: Context,
    setSelected: (String) -> Unit,
    setPreviewing: (String?) -> Unit,
) {
    // In the pair, first is the stored value and second is the shown label.
    val value = sound.first
    val label = sound.second
    val isSelected = selected == value
    val isPlaying = previewing == value
    SoundOptionRow(
        title = label,
        subtitle = "",
        selected = isSelected,
        playing = isPlaying,
        onClick = { setSelected(value) },
        onPreview = {
            togglePreview(context, value, previewing, setPreviewing)
        },
    )
}
