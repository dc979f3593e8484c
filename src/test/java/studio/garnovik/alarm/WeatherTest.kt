/*
 * Drives the weather screens under Robolectric against a StandIn server started with
 * "--version-code 80", adding "--down /v1/forecast" where the forecast request must fail. The
 * server lives in standIn so stop can close it after each test. Two tests close it mid-test and
 * start a fresh one, which resets Endpoints.PROPERTY before the next request, so a retry reaches a
 * working server. Permissions and positions come from Robolectric's shadow LocationManager, speech
 * from ShadowTextToSpeech, and results that arrive later are awaited with waitForText.
 */
package studio.garnovik.alarm

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Nullable so stop still works when a test fails before starting a server.
     */
    private var standIn: StandIn? = null

    @After
    fun stop() {
        standIn?.close()
    }

    /**
     * substring = true lets a word match inside a longer line; waitUntil throws once 10 000 ms
     * pass without a match.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun setAddress(text: String) {
        // Replacement clears whatever address is already in the field; onNode fails unless exactly
        // one node offers a set-text action.
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.clickLast("确定")
    }

    @Test
    fun weatherByTypedAddressWithItsErrors() {
        standIn = StandIn("--version-code", "80")
        seed()
        launchApp().use {
            rule.click("天气")
            waitForText("没有定位权限")
            rule.click("手动输入")
            rule.onNodeWithText("天气地址").assertExists()
            setAddress("杭州")
            waitForText("多云")
            // The typed city ends up both in the cached forecast and in the stored address.
            assertEquals("杭州", WeatherRepository.cached(app)!!.city)
            assertEquals("杭州", WeatherRepository.cachedAddress(app))
            rule.click("手动设置")
            // A single space counts as empty: the dialog shows its prompt and the earlier forecast
            // stays.
            setAddress(" ")
            rule.onNodeWithText("请输入城市或地址").assertExists()
            rule.click("手动设置")
            setAddress("火星")
            waitForText("没有找到这个地址")
            // An address the server cannot find leaves the previous forecast on screen.
            rule.onNodeWithText("多云").assertExists()
        }
    }

    @Test
    fun serviceFailureIsShownAndLocationIsUsedWhenAllowed() {
        standIn = StandIn("--version-code", "80", "--down", "/v1/forecast")
        seed()
        // Permission plus an enabled GPS provider and a fix stamped with the current time let the
        // weather screen use the position without typing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2; longitude = 121.5; time = System.currentTimeMillis()
        })
        launchApp().use {
            rule.click("天气")
            waitForText("服务暂时不可用")
        }
        // The same test then swaps in a server without --down, so the same position now yields a
        // forecast.
        standIn!!.close()
        standIn = StandIn("--version-code", "80")
        launchApp().use {
            rule.click("天气")
            waitForText("小雨")
            // onFirst tolerates the label appearing in more than one node.
            rule.onAllNodesWithText("当前位置").onFirst().assertExists()
        }
    }

    @Test
    fun dismissedWeatherAlarmShowsAndSpeaksTheReport() {
        standIn = StandIn("--version-code", "80")
        val data = seed()
        // Turns weather on for every seeded alarm, including the one launched as a1.
        AlarmStore(app).save(data.copy(alarms = data.alarms.map { it.copy(weather = true) }))
        // A forecast saved in advance lets the report show and be spoken.
        WeatherRepository.save(app, WeatherData("上海市", 31.2, 121.5, 18, 14, 22, "小雨", 72, 12.6, 61, System.currentTimeMillis(), "Open-Meteo"))
        ActivityScenario.launch<WeatherAfterRingActivity>(Intent(app, WeatherAfterRingActivity::class.java).putExtra("alarm_id", "a1")).use { scenario ->
            rule.onNodeWithText("起床").assertExists()
            // The speech engine is the host's: it reports ready, then the held report is spoken.
            val tts = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // The shadow engine never initializes by itself, so ready is reported by hand.
            tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
            val spoken = tts.lastSpokenText
            // The spoken text is the failure message, so a mismatch shows what was said.
            assertTrue(spoken, spoken.contains("上海 现在小雨，18 度") && spoken.endsWith("今天有雨，出门记得带伞。"))
            rule.click("完成")
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        // With weather off again the activity finishes as soon as it starts, so the scenario is
        // already DESTROYED.
        AlarmStore(app).save(data)
        ActivityScenario.launch<WeatherAfterRingActivity>(Intent(app, WeatherAfterRingActivity::class.java).putExtra("alarm_id", "a1")).use {
            assertTrue(it.state == androidx.lifecycle.Lifecycle.State.DESTROYED)
        }
    }

    @Test
    fun afterRingWeatherLoadsRetriesAndLeadsHome() {
        // No last known location is set, so the screen keeps waiting until simulateLocation
        // delivers a fix.
        standIn = StandIn("--version-code", "80", "--down", "/v1/forecast")
        val data = seed()
        AlarmStore(app).save(data.copy(alarms = data.alarms.map { it.copy(weather = true) }))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ActivityScenario.launch<WeatherAfterRingActivity>(Intent(app, WeatherAfterRingActivity::class.java).putExtra("alarm_id", "a1")).use { scenario ->
            // Waiting for a position: the loading card shows its spinner above its text.
            val text = rule.onNodeWithText("正在获取今天的天气").fetchSemanticsNode().boundsInRoot
            val spinner = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNode().boundsInRoot
            // Bounds are in root coordinates, so the spinner's bottom must not lie below the
            // text's top.
            assertTrue("$spinner / $text", spinner.bottom <= text.top)
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5; time = System.currentTimeMillis() })
            waitForText("服务暂时不可用")
            standIn!!.close()
            standIn = StandIn("--version-code", "80")
            // The retry goes to the server just started, because closing and restarting reset the
            // endpoint property.
            rule.click("重新获取")
            waitForText("小雨")
            rule.click("回首页看看下一次")
            // Leaving home starts MainActivity and finishes this activity.
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
