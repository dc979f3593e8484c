package studio.garnovik.alarm

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.PairSoundOptionItem(
    index: Int,
    items: List<Pair<String, String>>,
    selected: MutableState<String>,
    context: Context,
    previewing: MutableState<String>,
) {
    // Each pair is (stored value, label). Selection and preview match on the stored value only.
    val pair = items[index]
    val value = pair.first
    val label = pair.second
    val isSelected = selected.value == value
    val isPlaying = previewing.value == value
    SoundOptionRow(
        title = label,
        subtitle = "",
        selected = isSelected,
        previewing = isPlaying,
        onSelect = { selected.value = value },
        onPreview = {
            togglePreview(context, value, previewing.value) { previewing.value = it }
        },
    )
}
