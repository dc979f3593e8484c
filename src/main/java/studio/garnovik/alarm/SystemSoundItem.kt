/*
 * Renders one system ringtone as a selectable row. Selection and preview state are compared
 * against the encoded value AlarmSound.systemValue builds from the ringtone's URI, not against the
 * raw URI, so both must use that stored form.
 */
package studio.garnovik.alarm

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SystemSoundItem(
    sound: SystemSound,
    selected: String,
    previewing: String?,
    context: Context,
    setSelected: (String) -> Unit,
    setPreviewing: (String?) -> Unit,
) {
    val storedValue = AlarmSound.systemValue(sound.uri)
    val label = sound.title
    // The subtitle joins a fixed prefix with the label for the sound's type.
    val subtitle = "系统" + systemTypeLabel(sound.type)
    val isSelected = selected == storedValue
    val isPlaying = previewing == storedValue
    SoundOptionRow(
        title = label,
        subtitle = subtitle,
        selected = isSelected,
        playing = isPlaying,
        onClick = { setSelected(storedValue) },
        onPreview = {
            togglePreview(context, storedValue, previewing, setPreviewing)
        },
    )
}
