/*
 * Drives the app's compose screens end to end, starting MainActivity the way the launcher does and
 * reading stored data back after each step. Every test gets a StandIn built with `--version-code
 * 80`, closed afterwards; the first test swaps it for one with 81 to bring up the update offer.
 * Most tests begin with the shared `seed`, which stores group g1 with alarm a1 at 07:30. The tests
 * then click through group creation, the group toggle menu, editing, preview and delete, drag
 * reordering, settings and the keep-alive card. Assertions compare the UI with AlarmStore data and
 * NextRingCalculator results.
 */
package studio.garnovik.alarm

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var standIn: StandIn

    @Before
    fun start() {
        standIn = StandIn("--version-code", "80")
    }

    @After
    fun stop() = standIn.close()

    /**
     * A getter that reloads from storage on each access, so assertions see what the screens have
     * just saved.
     */
    private val data get() = AlarmStore(app).load()

    @Test
    fun startShowsTheForceStopWarningAndTheUpdateOffer() {
        standIn.close()
        standIn = StandIn("--version-code", "81")
        // A sample taken 20 minutes ago in this same boot.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(30))
        // Wall time and uptime both step back 20 minutes, so the stored sample fits this boot.
        // With it the launch shows the force-stop warning.
        app.getSharedPreferences("keepalive_probe", 0).edit().putLong("last_wall", System.currentTimeMillis() - 20 * 60_000L)
            .putLong("last_uptime", android.os.SystemClock.elapsedRealtime() - 20 * 60_000L).commit()
        launchApp().use {
            rule.onNodeWithText("⚠ 应用被系统强制停止过").assertExists()
            rule.click("知道了")
            // The update check finishes asynchronously, so the test polls for its dialog for up to
            // 10 s.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("发现新版本 v0.8.1").fetchSemanticsNodes().isNotEmpty() }
            rule.click("稍后")
            rule.onNodeWithText("还没有闹钟").assertExists()
        }
    }

    @Test
    fun homeCreatesAGroupWithAnAlarmAndAStandAloneAlarm() {
        launchApp().use { scenario ->
            rule.click("新建编组")
            // Before the group exists, the dialog's text field is the only node that accepts text
            // input.
            rule.onNode(hasSetTextAction()).performTextInput("健身")
            rule.click("创建")
            rule.click("＋ 新建闹钟")
            // Matches the name field by its default text, so the replacement does not hit the note
            // field.
            rule.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("新闹钟")).performTextReplacement("跑步")
            rule.click("间隔天数")
            rule.click("创建闹钟")
            val alarm = data.alarms.single()
            assertEquals("跑步", alarm.name)
            assertEquals(data.groups.single().id, alarm.groupId)
            val next = NextRingCalculator.nextOverall(data).first().dateTime
            // The same relative time can appear in more than one place, so a substring match on
            // the first node is enough.
            rule.onAllNodesWithText("下次 " + NextRingCalculator.relativeTime(next), substring = true).onFirst().assertExists()
            rule.onNodeWithText(NextRingCalculator.relativeTime(next) + " · 跑步").assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText(NextRingCalculator.relativeTime(next)).assertExists()
            rule.click("＋ 新建独立闹钟")
            rule.click("间隔天数")
            rule.click("创建闹钟")
            // A stand-alone alarm is stored with an empty groupId.
            assertEquals("", data.alarms.last().groupId)
            rule.onNodeWithText("独立闹钟").assertExists()
        }
    }

    @Test
    fun groupSkipsTheNextRingTurnsOffRenamesAndDeletes() {
        seed()
        launchApp().use { scenario ->
            rule.click("上班")
            // The second toggleable node opens the group's off menu, which offers skipping only
            // the next ring.
            rule.onAllNodes(isToggleable())[1].performClick()
            rule.click("仅跳过下次")
            val skip = data.exceptions.single()
            assertEquals("skip", skip.kind)
            val first = NextRingCalculator.nextOverall(seed().copy(exceptions = emptyList())).first()
            AlarmStore(app).save(data.copy(exceptions = listOf(skip)))
            // The skip is dated on the day of the first ring as computed without exceptions.
            assertEquals(first.dateTime.toLocalDate().toString(), skip.date)
            rule.onAllNodes(isToggleable())[1].performClick()
            rule.click("整体关闭")
            assertFalse(data.alarms.single().enabled)
            // Home keeps its next-ring panel while alarms exist, even when none will ring.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("暂无响铃").assertExists()
            rule.onNodeWithText("还没有闹钟").assertDoesNotExist()
            rule.click("上班")
            rule.click("改名")
            rule.onNode(hasSetTextAction()).performTextReplacement("早班")
            rule.click("保存")
            assertEquals("早班", data.groups.single().name)
            rule.click("删除编组")
            rule.clickLast("删除")
            assertTrue(data.groups.isEmpty() && data.alarms.isEmpty())
            assertEquals(setOf("group", "alarm"), data.tombstones.map { it.kind }.toSet())
            rule.onNodeWithText("还没有闹钟").assertExists()
        }
    }

    @Test
    fun editSetsTimesTwoWeekPatternHolidaysSoundColourAndSaves() {
        seed()
        launchApp().use {
            rule.click("上班")
            rule.click("起床")
            rule.click("＋ 添加时间")
            rule.onNodeWithText("选择响铃时间").assertExists()
            rule.click("确定")
            // The second text field holds the note of the new 07:00 time.
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("接人")
            rule.click("按周循环")
            rule.onAllNodesWithText("一")[0].performScrollTo().performClick()
            rule.onAllNodesWithText("五")[1].performScrollTo().performClick()
            rule.click("法定节假日照常响")
            // Picking 2 minutes stores ringDurationSec 120.
            rule.click("2 分钟")
            rule.click("10 分钟")
            rule.click("关闭后播报天气")
            rule.click("铃声")
            rule.onNodeWithText("黄昏").performScrollTo().performClick()
            rule.onNodeWithText("使用「黄昏」").performClick()
            rule.click("卡片颜色")
            // The colour is typed in lower case and stored upper case as "#90CAF9".
            rule.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("十六进制，如 #FFAB91")).performTextReplacement("#90caf9")
            rule.click("使用")
            rule.click("保存修改")
            val alarm = data.alarms.single()
            assertEquals(listOf("07:00", "07:30"), NextRingCalculator.sortTimes(alarm.times).map { it.display() })
            assertEquals("接人", alarm.times.single { it.hour == 7 && it.minute == 0 }.note)
            assertEquals(0, alarm.intervalDays)
            assertEquals(14, alarm.pattern.size)
            assertEquals(listOf(0, 11), alarm.pattern.indices.filter { alarm.pattern[it] })
            assertFalse(alarm.holidayWork)
            assertEquals(120, alarm.ringDurationSec)
            assertEquals(10, alarm.snoozeMin)
            assertTrue(alarm.weather)
            assertEquals("builtin:huanghun", alarm.sound)
            assertEquals("#90CAF9", alarm.cardColorHex)
            rule.onNodeWithText("2 周循环").assertExists()
        }
    }

    @Test
    fun editPreviewsAndDeletes() {
        seed()
        launchApp().use {
            rule.click("上班")
            rule.click("起床")
            // Preview stores the draft, so it asks for a name like save does.
            rule.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("起床")).performTextReplacement("")
            rule.onNodeWithText("预览响铃").assertIsNotEnabled()
            rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("起床")
            rule.click("预览响铃")
            val started = generateSequence { shadowOf(app).nextStartedActivity }.last()
            assertEquals(RingActivity::class.java.name, started.component!!.className)
            assertTrue(started.getBooleanExtra("preview", false))
            rule.onAllNodesWithText("删除")[0].performScrollTo().performClick()
            rule.onNodeWithText("删除后无法撤销。").assertExists()
            rule.clickLast("删除")
            assertTrue(data.alarms.isEmpty())
            assertEquals("alarm", data.tombstones.single().kind)
        }
    }

    @Test
    fun longPressDragReordersGroups() {
        val seeded = seed()
        // A second group g2 is appended after g1, giving a known starting order.
        AlarmStore(app).save(seeded.copy(groups = seeded.groups + AlarmGroup(id = "g2", name = "周末", updatedAt = 1)))
        launchApp().use {
            // A press held 1000 ms starts the drag, then moves of 20 + 10·30 = 320 px pull g1
            // below g2.
            rule.onNodeWithText("上班").performTouchInput {
                down(center)
                advanceEventTime(1_000)
                moveBy(Offset(0f, 20f))
                repeat(10) { moveBy(Offset(0f, 30f)) }
                up()
            }
            rule.waitForIdle()
            assertEquals(listOf("g2", "g1"), data.groups.map { it.id })
        }
    }

    @Test
    fun settingsChangeThemeIconFlagsPromptAndClearData() {
        seed()
        launchApp().use {
            rule.onNodeWithContentDescription("设置").performClick()
            rule.click("夜山")
            // Choosing the theme updates both the in-memory AppThemeState and the stored settings.
            assertEquals("night", AppThemeState.id)
            assertEquals("night", data.settings.themeId)
            rule.onNodeWithContentDescription("水墨").performClick()
            assertEquals(DesktopIcon.INK, DesktopIcon.current(app))
            rule.click("全屏响铃")
            assertFalse(data.settings.fullScreenRing)
            rule.click("编组内按下次响铃排序")
            assertTrue(data.settings.autoSortAlarms)
            rule.click("新版本提示")
            rule.onNodeWithText("新版本弹窗提示").assertExists()
            // The option text begins with a full-width space and has to match exactly.
            rule.onNodeWithText("　启动时检查，有新版本就弹窗").performClick()
            assertEquals("auto", data.settings.updatePrompt)
            rule.onNodeWithText("去开启").assertExists()
            rule.click("一键自测")
            // The self-test stores a positive `selftest_armed` value in the keepalive_probe
            // preferences.
            assertTrue(app.getSharedPreferences("keepalive_probe", 0).getLong("selftest_armed", 0) > 0)
            rule.click("检查更新")
            // Waits up to 10 s for the "checking" label to disappear before going on.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("检查中…").fetchSemanticsNodes().isEmpty() }
            rule.click("清空所有数据")
            rule.onNodeWithText("清空所有数据？").assertExists()
            rule.click("清空")
            assertTrue(data.groups.isEmpty() && data.alarms.isEmpty())
            // Clearing all data also sets the theme back to "warm".
            assertEquals("warm", AppThemeState.id)
            rule.onNodeWithText("还没有闹钟").assertExists()
        }
    }

    @Test
    fun keepAliveCardExplainsHowToLockTheTask() {
        // Passes its own AppSettings, so hideKeepAliveWarning keeps the AppSettings default
        // instead of the true that seed() passes by default.
        seed(AppSettings(updatePrompt = "off"))
        launchApp().use {
            rule.click("闹钟不响？")
            rule.onNodeWithText("让闹钟在后台也能响").assertExists()
            rule.click("怎么加锁")
            rule.onNodeWithText("最近任务加锁").assertExists()
            rule.click("知道了")
            rule.onNodeWithText("最近任务加锁").assertDoesNotExist()
        }
    }
}
