/*
 * Renders a weather screen driven by a WeatherController. It reads the controller's data, loading,
 * error and addressLabel, and calls refreshLocation or setAddress in response to user actions. The
 * body shows one of three states: a blank placeholder during the first load, a prompt with
 * location and manual-entry buttons when there is no data, or a hero card, address card and detail
 * card once data exists. A location-permission launcher and a manual-address dialog with its own
 * local text state feed back into the controller. The private composables below draw the
 * individual cards.
 */
package studio.garnovik.alarm

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Top-level screen. onBack is handed straight to TopBar. A non-null doneLabel adds a full-width
 * bottom button that calls onDone; when it is null, no button is shown and onDone is never called.
 */
@Composable
fun WeatherScreen(
    controller: WeatherController,
    title: String = "天气",
    onBack: (() -> Unit)? = null,
    doneLabel: String? = null,
    onDone: () -> Unit = {}
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Controls whether the manual-address dialog is shown. It is remembered, so it survives
    // recomposition.
    var showDialog by remember { mutableStateOf(false) }
    // Seeded once from addressLabel when the screen first composes. remember has no key, so later
    // label changes do not reach this field until onEdit resets it.
    var addressInput by remember { mutableStateOf(controller.addressLabel) }
    // The callback ignores the granted/denied result map, so refreshLocation runs after the
    // permission prompt whether or not the user granted anything.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        controller.refreshLocation()
    }
    // Runs after every successful recomposition. It requests dark status-bar and navigation-bar
    // icons. It is skipped when the view's context is not an Activity itself, such as a wrapped
    // context, because the window can only be reached through the Activity.
    SideEffect {
        val activity = view.context as? Activity
        if (activity != null) {
            val insetsController = WindowCompat.getInsetsController(activity.window, view)
            insetsController.isAppearanceLightStatusBars = true
            insetsController.isAppearanceLightNavigationBars = true
        }
    }
    // Keyed on Unit, so it runs once per entry into composition. It fetches only when the
    // controller has no data yet, so returning to the screen reuses the cached result instead of
    // refreshing.
    LaunchedEffect(Unit) {
        if (controller.data == null) controller.refreshLocation()
    }

    ScreenFrame {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
        ) {
            TopBar(title, onBack)
            Spacer(Modifier.height(4.dp))
            val data = controller.data
            // Branch order matters. No data while loading gives an empty 220dp green block. No
            // data and not loading gives the prompt. Any data gives the full view, even during a
            // reload, where loading only shows as a spinner in AddressCard.
            when {
                data == null && controller.loading -> {
                    Surface(
                        modifier = Modifier.fillMaxWidth().height(220.dp),
                        color = deepGreen,
                        shape = RoundedCornerShape(26.dp)
                    ) {}
                }
                data == null -> {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(26.dp),
                        color = deepGreen
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                        ) {
                            Text("还没有天气", color = Color(0xFFFFF9EF), fontSize = 24.sp, fontWeight = FontWeight.Light)
                            // A controller error replaces the default hint, so a failed fetch
                            // explains itself here instead of just showing the placeholder text.
                            Text(controller.error ?: "允许定位，或手动输入城市。", color = Color(0xFFC8C3B4), fontSize = 10.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 6.dp))
                            Spacer(Modifier.height(14.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // With permission already held, this refreshes immediately.
                                // Otherwise it requests both coarse and fine location, and the
                                // launcher callback performs the refresh afterwards.
                                Button(
                                    onClick = {
                                        if (WeatherRepository.hasLocationPermission(context)) controller.refreshLocation()
                                        else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                                    },
                                    shape = pillShape,
                                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.White)
                                ) { Text("定位获取") }
                                // Unlike onEdit below, this leaves addressInput as it is, so the
                                // dialog shows the initial label or whatever was typed last.
                                TextButton(onClick = { showDialog = true }) { Text("手动输入", color = Color(0xFFFFC1A5)) }
                            }
                        }
                    }
                }
                else -> {
                    WeatherHero(data)
                    Spacer(Modifier.height(10.dp))
                    // A user-set addressLabel takes priority. Only when it is blank does the city
                    // reported with the data get used, and either one passes through prettyCity
                    // before display.
                    val place = WeatherRepository.prettyCity(controller.addressLabel.ifBlank { data.city })
                    val busy = controller.loading
                    // onEdit pre-fills the dialog with the current label, but a blank label or the
                    // literal "当前位置" gives an empty field. For example, "杭州西湖" is pre-filled,
                    // while "当前位置" becomes "". onRefresh follows the same permission path as the
                    // prompt's location button.
                    AddressCard(
                        address = place,
                        loading = busy,
                        onEdit = {
                            addressInput = controller.addressLabel.takeIf { it.isNotBlank() && it != "当前位置" }.orEmpty()
                            showDialog = true
                        },
                        onRefresh = {
                            if (WeatherRepository.hasLocationPermission(context)) controller.refreshLocation()
                            else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                        }
                    )
                    // An error is shown under the address card while the previous data stays on
                    // screen, so a failed refresh does not hide the last good result.
                    controller.error?.let {
                        Text(it, color = orangeDeep, fontSize = 9.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    Spacer(Modifier.height(10.dp))
                    WeatherDetailCard(data)
                }
            }
            // The spacer and button appear only when a label is supplied, so callers without
            // doneLabel get no bottom action.
            if (doneLabel != null) {
                Spacer(Modifier.height(18.dp))
                Button(
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = pillShape,
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.White)
                ) { Text(doneLabel, fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.height(28.dp))
        }
    }

    // Confirm closes the dialog and passes the raw addressInput to setAddress without any trimming
    // here. Dismissing or tapping cancel closes it and discards nothing, so the typed text remains
    // for the next opening.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    controller.setAddress(addressInput)
                }) { Text("确定", color = orangeDeep) }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("取消") } },
            title = { Text("天气地址") },
            text = {
                Column {
                    Text("输入城市或地址，例如「上海」「杭州西湖」。", color = muted, fontSize = 10.sp)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = addressInput,
                        onValueChange = { addressInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("城市或地址") },
                        singleLine = true,
                        shape = smallShape
                    )
                }
            }
        )
    }
}

/**
 * Large green card showing the city, description, source tag, current temperature, min/max,
 * humidity and update time.
 */
@Composable
private fun WeatherHero(data: WeatherData) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = deepGreen
    ) {
        Box(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            val glow = orange
            // Declared before the Column, so it draws underneath the text and fills the padded Box
            // via matchParentSize. The glow is centred near the top-right at (0.82·width,
            // 0.04·height) and fades from 20% alpha orange to transparent. For a 300px-wide box,
            // the radius is 240px and the centre x is 246px.
            Canvas(modifier = Modifier.matchParentSize()) {
                val r = size.width * 0.8f
                drawCircle(
                    brush = Brush.radialGradient(listOf(glow.copy(alpha = 0.2f), Color.Transparent), center = Offset(size.width * 0.82f, size.height * 0.04f), radius = r),
                    radius = r,
                    center = Offset(size.width * 0.82f, size.height * 0.04f)
                )
            }
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(WeatherRepository.prettyCity(data.city), color = Color(0xFFFFF9EF), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(7.dp))
                    Text(data.description, color = Color(0xFFC8C3B4), fontSize = 10.sp)
                    // The weighted spacer takes up the leftover width and pushes the source tag to
                    // the right edge. The same technique right-aligns the min/max column below.
                    Spacer(Modifier.weight(1f))
                    TinyTag(data.source, Color(0xFFFFC1A5), Color.White.copy(alpha = 0.1f))
                }
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    // Negative letter spacing pulls the large digits together. The degree sign is
                    // a separate, smaller Text lifted by bottom padding so it sits near the top of
                    // the number.
                    Text(data.temp.toString(), color = Color(0xFFFFF9EF), fontSize = 78.sp, fontWeight = FontWeight.Light, letterSpacing = (-4).sp)
                    Text("°", color = Color(0xFFFFC1A5), fontSize = 34.sp, modifier = Modifier.padding(bottom = 17.dp))
                    Spacer(Modifier.weight(1f))
                    Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(bottom = 12.dp)) {
                        Text("${data.min}° / ${data.max}°", color = Color(0xFFC8C3B4), fontSize = 10.sp)
                        Text("湿度 ${data.humidity}%", color = Color(0xFF9E9B8E), fontSize = 8.sp)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Formats updatedAt as epoch milliseconds into 24-hour HH:mm in the device's
                // default locale and time zone, so 14:05 local time shows as "更新于 14:05 · "
                // followed by the source.
                Text("更新于 ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(data.updatedAt))} · ${data.source}", color = Color(0xFF9E9B8E), fontSize = 8.sp)
            }
        }
    }
}

/**
 * Stateless card. It displays the given address, shows a small spinner only while loading is true,
 * and forwards its two pill buttons to the caller's callbacks.
 */
@Composable
private fun AddressCard(address: String, loading: Boolean, onEdit: () -> Unit, onRefresh: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        color = warmSurface,
        border = BorderStroke(1.dp, line)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(32.dp).clip(CircleShape).background(orangeSoft), contentAlignment = Alignment.Center) {
                    Text("⌖", color = orangeDeep, fontSize = 16.sp)
                }
                Column(modifier = Modifier.weight(1f).padding(start = 9.dp)) {
                    Text("天气地址", color = muted, fontSize = 9.sp)
                    Text(address, color = ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
                if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = orange, strokeWidth = 2.dp)
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedAction("刷新区位", "↻", onRefresh)
                OutlinedAction("手动设置", "✎", onEdit)
            }
        }
    }
}

/**
 * Pill-shaped button with a glyph and a label. The clickable modifier sits on the Surface, so a
 * tap anywhere on the pill triggers onClick.
 */
@Composable
private fun OutlinedAction(label: String, glyph: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.height(36.dp).clickable { onClick() },
        shape = pillShape,
        color = Color(0xFFF4EEE4),
        border = BorderStroke(1.dp, line)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(glyph, color = orangeDeep, fontSize = 11.sp)
            Text(label, color = inkSoft, fontSize = 9.sp, modifier = Modifier.padding(start = 4.dp))
        }
    }
}

/**
 * Three metrics in a row, separated by fixed 22dp spacers. toInt truncates the wind speed toward
 * zero, so 12.7 displays as "12 km/h". The range uses an en dash, for example "8–15°".
 */
@Composable
private fun WeatherDetailCard(data: WeatherData) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = cardShape, color = warmSurface, border = BorderStroke(1.dp, line)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            Metric("湿度", "${data.humidity}%")
            Spacer(Modifier.width(22.dp))
            Metric("风速", "${data.wind.toInt()} km/h")
            Spacer(Modifier.width(22.dp))
            Metric("温度范围", "${data.min}–${data.max}°")
        }
    }
}

/**
 * Label stacked above its value. Used only by WeatherDetailCard.
 */
@Composable
private fun Metric(label: String, value: String) {
    Column {
        Text(label, color = muted, fontSize = 8.sp)
        Text(value, color = inkSoft, fontSize = 10.sp, modifier = Modifier.padding(top = 3.dp))
    }
}
