/*
 * Shows a full-screen dialog for choosing an alarm sound, keeping the pending choice, the
 * previewed value and the loaded system sounds as local Compose state. Built-in sounds come from a
 * fixed list and render at once, while system sounds are read once on the IO dispatcher after the
 * dialog opens. Tapping a row selects its value and toggles a preview through togglePreview, and a
 * polling effect clears the preview marker once playback ends. The choice reaches onSelect only
 * through the confirm button; the custom row only calls onCustom.
 */
package studio.garnovik.alarm

import android.content.Context
import android.media.RingtoneManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Dialog listing built-in sounds, a custom tone row and all system tones with previews. */
@Composable
fun RingtonePickerDialog(
    current: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    onCustom: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on current, so the pending choice resets to the normalized incoming value whenever the
    // caller passes a different current; until then taps change only this local copy.
    var selected by remember(current) { mutableStateOf(AlarmSound.normalize(current)) }
    // Holds the value whose preview is playing, or null; each row compares its own value against
    // it to pick the play or stop glyph.
    var previewing by remember { mutableStateOf<String?>(null) }
    // Filled by the load effect below; stays null when the catalog returns no default, which hides
    // the default row.
    var systemDefault by remember { mutableStateOf<SystemSound?>(null) }
    var systemSounds by remember { mutableStateOf<List<SystemSound>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than the empty-list text before the
    // query returns.
    var loading by remember { mutableStateOf(true) }
    // Set only by the load effect, and shown only in place of an empty system list.
    var loadError by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the catalog is read once each time the dialog enters composition; the
    // blocking query runs on Dispatchers.IO and the state writes happen after withContext returns.
    LaunchedEffect(Unit) {
        loading = true
        loadError = null
        val result = withContext(Dispatchers.IO) { RingtoneCatalog.loadSounds(context) }
        systemSounds = result.first
        systemDefault = result.second
        loading = false
        // Both parts must be missing for the error: an empty list with a default present shows the
        // default row plus the generic not-found text instead.
        if (result.first.isEmpty() && result.second == null) {
            loadError = "系统没有返回铃声列表，部分机型需要在系统设置里配置铃声。"
        }
    }

    // Clears the preview marker once the previewed sound stops playing.
    LaunchedEffect(previewing) {
        // The effect restarts whenever previewing changes, so null ends it at once; otherwise it
        // checks every 250 ms and clears the marker only while it still names the same sound.
        val value = previewing ?: return@LaunchedEffect
        while (previewing == value) {
            delay(250)
            if (!SoundPreview.isPlaying(value)) {
                previewing = null
                return@LaunchedEffect
            }
        }
    }

    // SoundPreviewDisposable is the DisposableEffect result, so its dispose callback runs once
    // when the dialog leaves composition.
    DisposableEffect(Unit) {
        SoundPreviewDisposable
    }

    // usePlatformDefaultWidth = false lets the Surface fill the screen; the inset paddings on the
    // Column keep content clear of the status and navigation bars.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = cream) {
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Round close button; it calls onDismiss directly, so the pending choice is
                    // dropped.
                    Surface(
                        modifier = Modifier.size(38.dp).clickable(onClick = onDismiss),
                        shape = CircleShape,
                        color = warmSurface,
                        border = BorderStroke(1.dp, line),
                    ) {
                        DismissIcon()
                    }
                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                        Text("选择铃声", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                // weight(1f) gives the list all height left between the title row and the button
                // row, keeping the buttons pinned at the bottom.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                ) {
                    item { BuiltinHeader() }
                    // Built-in rows get setters rather than values so they write the same selected
                    // and previewing state as the system rows.
                    items(AlarmSound.BUILTINS) { sound ->
                        BuiltinSoundItem(
                            sound = sound,
                            selected = selected,
                            previewing = previewing,
                            context = context,
                            setSelected = { selected = it },
                            setPreviewing = { previewing = it },
                        )
                    }
                    item {
                        Spacer(modifier = Modifier.height(8.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable(onClick = onCustom),
                            shape = RoundedCornerShape(14.dp),
                            color = Color(0xFFF4EEE4),
                            border = BorderStroke(1.dp, line),
                        ) {
                            CustomSoundContent()
                        }
                    }
                    item { SystemHeader() }

                    // The default row exists only when loading produced a default; it selects and
                    // previews the value AlarmSound.systemValue builds from the URI, so equality
                    // checks use that value, not the raw URI.
                    systemDefault?.let { sound ->
                        item {
                            val value = AlarmSound.systemValue(sound.uri)
                            SoundOptionRow(
                                title = "系统默认 · ${sound.title}",
                                subtitle = "跟随系统当前设置",
                                selected = selected == value,
                                playing = previewing == value,
                                onClick = { selected = value },
                                onPreview = {
                                    togglePreview(context, value, previewing) { previewing = it }
                                },
                            )
                        }
                    }

                    when {
                        // Order matters: loading is tested first so the fallback text never shows
                        // while the list is still empty before the query returns.
                        loading -> item { LoadingIndicator() }
                        systemSounds.isEmpty() -> item {
                            Text(
                                text = loadError ?: "没有找到系统铃声",
                                modifier = Modifier.padding(vertical = 12.dp),
                                color = muted,
                                fontSize = 9.sp,
                                lineHeight = 15.sp,
                            )
                        }
                        else -> items(systemSounds) { sound ->
                            SystemSoundItem(
                                sound = sound,
                                selected = selected,
                                previewing = previewing,
                                context = context,
                                setSelected = { selected = it },
                                setPreviewing = { previewing = it },
                            )
                        }
                    }

                    // Bottom spacing so the last row is not flush against the button row.
                    item { ListFooter() }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onDismiss) { CancelText() }
                    Spacer(modifier = Modifier.weight(1f))
                    // onSelect runs before onDismiss so the caller receives the choice before
                    // closing; Cancel calls onDismiss alone and discards it.
                    Button(
                        onClick = {
                            onSelect(selected)
                            onDismiss()
                        },
                        shape = pillShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = orange,
                            contentColor = Color.White,
                        ),
                    ) {
                        // The label follows selected, so it updates on every tap before
                        // confirmation.
                        Text("使用「${AlarmSound.displayName(context, selected)}」", fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * Shared section title used by both list headers.
 */
@Composable
private fun PickerSection(title: String) {
    Text(
        title,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 6.dp),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Draws one sound row; selected switches background, border, title weight and the check mark,
 * while playing switches the round button between stop and play.
 */
@Composable
internal fun SoundOptionRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    playing: Boolean,
    onClick: () -> Unit,
    onPreview: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable {
            onClick()
            onPreview()
        },
        shape = RoundedCornerShape(14.dp),
        color = if (selected) orangeSoft else warmSurface,
        border = BorderStroke(1.dp, if (selected) orange.copy(alpha = 0.45f) else line),
    ) {
        Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The round button toggles only the preview; its own clickable takes the tap, so the
            // row handler does not also select.
            Surface(
                modifier = Modifier.size(34.dp).clickable { onPreview() },
                shape = CircleShape,
                color = if (playing) orange else Color(0xFFF1EADF),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        if (playing) "■" else "▶",
                        color = if (playing) Color.White else orangeDeep,
                        fontSize = 12.sp,
                    )
                }
            }
            Column(modifier = Modifier.weight(1f).padding(start = 9.dp)) {
                Text(
                    title,
                    fontSize = 11.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
                // A blank subtitle is omitted rather than leaving an empty line.
                if (subtitle.isNotBlank()) Text(subtitle, color = muted, fontSize = 8.sp)
            }
            if (selected) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = orangeDeep,
                )
            }
        }
    }
}

/**
 * If the tapped value is already previewing it is stopped; otherwise play is tried and the marker
 * records the value only on success, e.g. tapping B while A plays sets previewing to B, or to null
 * if B could not play.
 */
internal fun togglePreview(context: Context, value: String, current: String?, setPreviewing: (String?) -> Unit) {
    if (current == value) {
        SoundPreview.stop()
        setPreviewing(null)
    } else {
        val playing = SoundPreview.play(context, value)
        setPreviewing(if (playing) value else null)
    }
}

/**
 * Any type other than these three single constants, such as a combined mask, falls to the generic
 * label.
 */
internal fun systemTypeLabel(type: Int): String = when (type) {
    RingtoneManager.TYPE_ALARM -> "闹钟"
    RingtoneManager.TYPE_NOTIFICATION -> "通知"
    RingtoneManager.TYPE_RINGTONE -> "来电"
    else -> "铃声"
}

/**
 * Section titles shared by the list; both go through PickerSection for identical spacing.
 */
@Composable
private fun BuiltinHeader() = PickerSection("内置铃声")

@Composable
private fun SystemHeader() = PickerSection("系统铃声")

/**
 * Content of the custom-sound row; its click handler lives on the surrounding Surface.
 */
@Composable
private fun CustomSoundContent() {
    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("＋", color = orangeDeep, fontSize = 16.sp)
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            Text("自定义铃声", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Text("从手机里选一个音频文件", color = muted, fontSize = 8.sp)
        }
    }
}

/**
 * Shown as a single list item while loading is true.
 */
@Composable
private fun LoadingIndicator() {
    Row(modifier = Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = orange, strokeWidth = 2.dp)
        Text("正在读取系统铃声", modifier = Modifier.padding(start = 8.dp), color = muted, fontSize = 9.sp)
    }
}

@Composable
private fun ListFooter() {
    Spacer(modifier = Modifier.height(16.dp))
}

/**
 * Close glyph with a content description, since the surrounding Surface has no label of its own.
 */
@Composable
private fun DismissIcon() {
    Box(contentAlignment = Alignment.Center) {
        Icon(Icons.Default.Close, contentDescription = "关闭", modifier = Modifier.size(18.dp), tint = inkSoft)
    }
}

/**
 * Cancel label in the muted ink colour, distinct from the filled confirm button.
 */
@Composable
private fun CancelText() {
    Text("取消", color = inkSoft)
}
