/*
 * After an alarm rings, this screen looks up the alarm by the id in its intent and closes at once
 * unless that alarm exists and has weather turned on. Otherwise it shows weather from a
 * WeatherController and reads it aloud through TextToSpeech. weatherSpeech turns a WeatherData
 * into one spoken sentence: a greeting for the hour, the city, the temperatures, and one hint. The
 * composables read the controller's state, so they redraw when a fetch finishes. A LaunchedEffect
 * keyed on the data speaks each new result, and onDestroy releases both the speech engine and the
 * controller.
 */
package studio.garnovik.alarm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.util.Date
import java.util.Locale

/** 闹钟响铃后显示天气，并用 TextToSpeech 播报。 */
class WeatherAfterRingActivity : ComponentActivity() {
    /**
     * Assigned only in the weather branch of onCreate, so onDestroy checks isInitialized before
     * closing it.
     */
    private lateinit var controller: WeatherController
    /**
     * Stays null when the activity finishes early; speak then does nothing.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set by the asynchronous init callback; until it turns true, speech requests are stored
     * instead of spoken.
     */
    private var ttsReady = false
    /**
     * Holds only the latest request, so a newer text overwrites an older one that has not been
     * played.
     */
    private var pendingSpeech: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is loaded before its id is read, so the bar icons are dark on a light theme
        // and light on a dark one while the content draws edge to edge.
        super.onCreate(savedInstanceState); WindowCompat.setDecorFitsSystemWindows(window, false); AppThemeState.load(applicationContext); themeById(AppThemeState.id).isDark.also { dark -> WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !dark; WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = !dark }
        // find yields null when no stored alarm has the id from the intent.
        val alarm = AlarmStore(this).load().alarms.find { it.id == intent.getStringExtra("alarm_id").orEmpty() }
        when { alarm == null || !alarm.weather -> finish(); else -> { controller = WeatherController(applicationContext)
            // The callback runs after the engine starts. On success it sets Simplified Chinese at
            // rate 0.95 and ignores failures from those setters. It then clears pendingSpeech
            // before speaking it, so the stored text plays once.
            tts = TextToSpeech(applicationContext) { status -> ttsReady = status == TextToSpeech.SUCCESS; if (ttsReady) { runCatching { tts?.language = Locale.SIMPLIFIED_CHINESE; tts?.setSpeechRate(0.95f) }; pendingSpeech?.let { pendingSpeech = null; speak(it) } } }
            // The effect restarts whenever controller.data changes, so the cached data is spoken
            // first and then a fresh result is spoken again. Replay speaks the current data, or
            // starts a location refresh when there is none.
            setContent { XunshanTheme { val data = controller.data; LaunchedEffect(data) { data?.let { speak(weatherSpeech(it)) } }; AfterRingWeatherScreen(controller, alarm.name, { controller.data.let { d -> if (d != null) speak(weatherSpeech(d)) else controller.refreshLocation() } }, ::finish) } } } } }
    // TTS 尚未初始化完成时先暂存，待初始化成功后再播报
    private fun speak(text: String) { if (tts == null) return; if (ttsReady) runCatching { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "after-ring-weather") } else pendingSpeech = text }
    /**
     * The engine is stopped before it is shut down, and errors from either call are ignored so
     * that super.onDestroy still runs.
     */
    override fun onDestroy() { runCatching { tts?.stop(); tts?.shutdown() }; tts = null; if (this::controller.isInitialized) controller.close(); super.onDestroy() }
    /**
     * NEW_TASK allows starting from a non-Activity context. Errors from startActivity are
     * swallowed, so the caller never fails here.
     */
    companion object { fun launch(context: Context, alarmId: String) { runCatching { context.startActivity(Intent(context, WeatherAfterRingActivity::class.java).putExtra("alarm_id", alarmId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)) } } }
}

/**
 * hour defaults to the current local hour, which a caller can override for a fixed greeting.
 */
fun weatherSpeech(data: WeatherData, hour: Int = LocalTime.now().hour): String {
    val city = WeatherRepository.prettyCity(data.city)
    // The ranges cover 0 to 23. For example, hour 12 gives 中午好, and hours 23 and 0 to 4 fall to
    // 夜深了.
    val greeting = when (hour) {
        in 5..10 -> "早上好"
        in 11..13 -> "中午好"
        in 14..17 -> "下午好"
        in 18..22 -> "晚上好"
        else -> "夜深了"
    }
    val rainyCodes = listOf(51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82, 95, 96, 99)
    val snowyCodes = listOf(71, 73, 75, 77, 85, 86)
    // The first matching branch wins. A rainy code with max 35 gets only the umbrella hint, and a
    // snowy day is never checked for heat.
    val hint = when {
        data.code in rainyCodes -> "今天有雨，出门记得带伞。"
        data.code in snowyCodes -> "今天有雪，路面湿滑，慢一点。"
        data.max >= 33 -> "今天偏热，注意补水。"
        data.min <= 0 -> "今天很冷，穿厚一点。"
        // With max 28 and min 15, the spread is 13, so the hint reads 温差 13 度.
        data.max - data.min >= 10 -> "今天温差 ${data.max - data.min} 度，注意增减衣服。"
        else -> "今天天气不错。"
    }
    return "$greeting，$city 现在${data.description}，${data.temp} 度，最高 ${data.max} 度，" +
        "最低 ${data.min} 度，湿度 ${data.humidity}%。$hint"
}

/** 响铃后的天气页：先给当天结论，再给语音播报。 */
@Composable
private fun AfterRingWeatherScreen(
    controller: WeatherController,
    alarmName: String,
    onReplay: () -> Unit,
    onDone: () -> Unit,
) {
    // Captured here so the home button below can start MainActivity.
    val context = LocalContext.current
    ScreenFrame {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(orange))
                Text(
                    "闹 钟 已 关 闭",
                    modifier = Modifier.padding(start = 8.dp),
                    color = muted,
                    fontSize = 9.sp,
                    letterSpacing = 2.sp,
                )
                Spacer(Modifier.weight(1f))
                Text("天气播报", color = muted, fontSize = 9.sp)
            }
            Spacer(Modifier.height(10.dp))
            Text(alarmName, color = ink, fontSize = 26.sp, fontWeight = FontWeight.Light)
            Text(NextRingCalculator.formatFullDate(LocalDate.now()), modifier = Modifier.padding(top = 4.dp), color = muted, fontSize = 11.sp)
            Spacer(Modifier.height(16.dp))

            // Reading controller.data, which is snapshot state, makes this screen recompose when a
            // fetch stores a new result.
            val data = controller.data
            if (data != null) {
                AfterRingWeatherHero(data)
                Spacer(Modifier.height(12.dp))
                SpeechCard(weatherSpeech(data), controller.loading, onReplay)
            } else {
                // With no data, the card is fixed at 190dp while loading, so the spinner has room;
                // otherwise it wraps the error content.
                Surface(
                    modifier = Modifier.fillMaxWidth().let { if (controller.loading) it.height(190.dp) else it },
                    shape = RoundedCornerShape(26.dp),
                    color = deepGreen,
                ) {
                    if (controller.loading) {
                        Box(Modifier.padding(22.dp), contentAlignment = Alignment.Center) { loadingWeatherContent() }
                    } else Column(Modifier.padding(20.dp)) {
                        Text("暂时拿不到天气", color = Color(0xFFFFF9EF), fontSize = 22.sp, fontWeight = FontWeight.Light)
                        // Shows the controller's error message when there is one; otherwise it
                        // shows a generic network-or-location text.
                        Text(controller.error ?: "网络或定位不可用，可以直接回首页。", modifier = Modifier.padding(top = 6.dp), color = Color(0xFFC8C3B4), fontSize = 10.sp, lineHeight = 16.sp)
                        Spacer(Modifier.height(14.dp))
                        // remember keyed on controller keeps one lambda instance across
                        // recompositions.
                        TextButton(onClick = remember(controller) { { controller.refreshLocation() } }, content = retryLabel)
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            Text(
                "天气地址在「天气」页里改；这里只看最后一次定位到的城市。",
                color = muted,
                fontSize = 8.5.sp,
                lineHeight = 13.sp,
            )
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = onDone,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.White),
                content = doneLabel,
            )
            // Starts MainActivity and then finishes this activity through onDone. A failed start
            // is ignored, so the screen still closes.
            TextButton(
                onClick = remember(context, onDone) {
                    {
                        runCatching {
                            context.startActivity(
                                Intent(context, MainActivity::class.java).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                                ),
                            )
                        }
                        onDone()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = homeHintLabel,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun AfterRingWeatherHero(data: WeatherData) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = deepGreen,
    ) {
        Box(Modifier.fillMaxWidth().padding(20.dp)) {
            val glow = orange
            // The canvas fills the card behind the text. Gradient and circle share one center, at
            // 84% of the width and 6% of the height, and one radius, 80% of the width, so the glow
            // fades to transparent exactly at the circle's edge.
            Canvas(Modifier.matchParentSize()) {
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(glow.copy(alpha = 0.22f), Color.Transparent),
                        center = Offset(size.width * 0.84f, size.height * 0.06f),
                        radius = size.width * 0.8f,
                    ),
                    radius = size.width * 0.8f,
                    center = Offset(size.width * 0.84f, size.height * 0.06f),
                )
            }
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(WeatherRepository.prettyCity(data.city), color = Color(0xFFFFF9EF), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(7.dp))
                    Text(data.description, color = Color(0xFFC8C3B4), fontSize = 10.sp)
                    Spacer(Modifier.weight(1f))
                    TinyTag(data.source, Color(0xFFFFC1A5), Color.White.copy(alpha = 0.1f))
                }
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(data.temp.toString(), color = Color(0xFFFFF9EF), fontSize = 76.sp, fontWeight = FontWeight.Light, letterSpacing = (-4).sp)
                    Text("°", modifier = Modifier.padding(bottom = 16.dp), color = Color(0xFFFFC1A5), fontSize = 32.sp)
                    Spacer(Modifier.weight(1f))
                    Column(Modifier.padding(bottom = 12.dp), horizontalAlignment = Alignment.End) {
                        Text("${data.min}° / ${data.max}°", color = Color(0xFFC8C3B4), fontSize = 10.sp)
                        Text("湿度 ${data.humidity}%", color = Color(0xFF9E9B8E), fontSize = 8.sp)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // updatedAt is read as epoch milliseconds and shown as HH:mm in the device locale.
                Text(
                    "更新于 ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(data.updatedAt))} · ${data.source}",
                    color = Color(0xFF9E9B8E),
                    fontSize = 8.sp,
                )
            }
        }
    }
}

@Composable
private fun SpeechCard(text: String, loading: Boolean, onReplay: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        color = warmSurface,
        border = BorderStroke(1.dp, line),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("语音播报", color = muted, fontSize = 9.sp, letterSpacing = 1.sp)
                Spacer(Modifier.weight(1f))
                if (loading) CircularProgressIndicator(Modifier.size(14.dp), color = orange, strokeWidth = 2.dp)
                else Text(
                    "再听一次",
                    modifier = Modifier.clickable(onClick = onReplay),
                    color = orangeDeep,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(text, color = inkSoft, fontSize = 12.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // Fixed heights draw a static decorative waveform; it does not follow the audio.
                listOf(10, 16, 24, 14, 20, 12, 18, 9, 15).forEach { h ->
                    Box(Modifier.width(3.dp).height(h.dp).clip(CircleShape).background(orange.copy(alpha = 0.45f)))
                }
            }
        }
    }
}
