package studio.garnovik.alarm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** 主界面：首页、编组、编辑、天气与设置几个页面，返回键回到上一页。 */
class MainActivity : ComponentActivity() {
    private lateinit var state: AlarmAppState
    private lateinit var weather: WeatherController
    private lateinit var cloud: CloudController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        AppThemeState.load(applicationContext)
        state = AlarmAppState(this)
        weather = WeatherController(applicationContext)
        cloud = CloudController(this, state)
        HolidayRepository.preload(applicationContext)
        AlarmScheduler.rescheduleAll(this, state.data)
        lifecycleScope.launch {
            // 节假日有更新时重排，让日历按新数据响或跳过。
            if (HolidayRepository.refresh(applicationContext)) state.replaceAll(state.data)
        }
        val killGap = KeepAliveProbe.consumeKillGap(this)
        UpdateManager.observePending(this)
        setContent {
            XunshanTheme {
                val dark = themeById(AppThemeState.id).isDark
                LaunchedEffect(dark) {
                    WindowCompat.getInsetsController(window, window.decorView).apply {
                        isAppearanceLightStatusBars = !dark
                        isAppearanceLightNavigationBars = !dark
                    }
                }
                MainApp(state, weather, cloud, killGap)
            }
        }
        cloud.autoSaveIfDue(state.data.settings.autoSaveMode)
    }

    override fun onDestroy() {
        weather.close()
        super.onDestroy()
    }
}
