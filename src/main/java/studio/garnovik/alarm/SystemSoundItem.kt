package studio.garnovik.alarm

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.SystemSoundItem(
    index: Int,
    items: List<SystemSound>,
    selected: MutableState<String>,
    context: Context,
    previewing: MutableState<String>,
) {
    val sound = items[index]
    // Selection and preview compare this encoded value, not the raw URI, so both must use
    // systemValue.
    val storedValue = AlarmSound.systemValue(sound.uri)
    val label = sound.title
    // The subtitle is "系统" followed by the sound's type label.
    val subtitle = "系统" + systemTypeLabel(sound.type)
    val isSelected = selected.value == storedValue
    val isPlaying = previewing.value == storedValue
    SoundOptionRow(
        title = label,
        subtitle = subtitle,
        selected = isSelected,
        previewing = isPlaying,
        onSelect = { selected.value = storedValue },
        onPreview = {
            togglePreview(context, storedValue, previewing.value) { previewing.value = it }
        },
    )
}
