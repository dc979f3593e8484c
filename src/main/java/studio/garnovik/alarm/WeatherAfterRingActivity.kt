package studio.garnovik.alarm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import java.util.Locale

/** 闹钟响铃后显示天气，并用 TextToSpeech 播报。 */
class WeatherAfterRingActivity : ComponentActivity() {
    private lateinit var controller: WeatherController
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var pendingSpeech: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); WindowCompat.setDecorFitsSystemWindows(window, false); AppThemeState.load(applicationContext); themeById(AppThemeState.id).isDark.also { dark -> WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !dark; WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = !dark }
        // An unknown alarm, or one with weather turned off, finishes at once, before the
        // controller or TTS is created.
        val alarm = AlarmStore(this).load().alarms.find { it.id == intent.getStringExtra("alarm_id").orEmpty() }
        when { alarm == null || !alarm.weather -> finish(); else -> { controller = WeatherController(applicationContext)
            // Speech requested before init finishes is held in pendingSpeech, and only the latest
            // text is kept. If init fails, ttsReady stays false and the held text is never spoken.
            tts = TextToSpeech(applicationContext) { status -> ttsReady = status == TextToSpeech.SUCCESS; if (ttsReady) { runCatching { tts?.language = Locale.SIMPLIFIED_CHINESE; tts?.setSpeechRate(0.95f) }; pendingSpeech?.let { pendingSpeech = null; speak(it) } } }
            // LaunchedEffect is keyed on data, so every successful refresh speaks again. The
            // button replays the current report, or fetches one if none exists.
            setContent { XunshanTheme { val data = controller.data; LaunchedEffect(data) { data?.let { speak(weatherSpeech(it)) } }; AfterRingWeatherScreen(controller, alarm.name, { controller.data.let { d -> if (d != null) speak(weatherSpeech(d)) else controller.refreshLocation() } }, ::finish) } } } } }
    // TTS 尚未初始化完成时先暂存，待初始化成功后再播报
    private fun speak(text: String) { if (tts == null) return; if (ttsReady) runCatching { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "after-ring-weather") } else pendingSpeech = text }
    /**
     * The controller is uninitialized when onCreate finished early, so it is only closed if it was
     * set.
     */
    override fun onDestroy() { runCatching { tts?.stop(); tts?.shutdown() }; tts = null; if (this::controller.isInitialized) controller.close(); super.onDestroy() }
    /**
     * NEW_TASK lets this start from a non-activity context. Any start failure is silently dropped.
     */
    companion object { fun launch(context: Context, alarmId: String) { runCatching { context.startActivity(Intent(context, WeatherAfterRingActivity::class.java).putExtra("alarm_id", alarmId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)) } } }
}
