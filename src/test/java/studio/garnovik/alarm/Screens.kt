package studio.garnovik.alarm

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Starts the app the way the launcher does: the MAIN/LAUNCHER intent of the manifest. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
)

fun ComposeTestRule.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

/** Clicks the last node with this text: the one in the dialog on top. */
fun ComposeTestRule.clickLast(text: String) = onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

/** Stored data with one group holding one daily alarm at 07:30 and settings that keep dialogs away. */
fun seed(settings: AppSettings = AppSettings(updatePrompt = "off", hideKeepAliveWarning = true)): AppData {
    val group = AlarmGroup(id = "g1", name = "上班", updatedAt = 1, createdAt = 1)
    val alarm = newAlarm("g1").copy(
        id = "a1", name = "起床", times = listOf(AlarmTimeSpec(id = "t1", hour = 7, minute = 30)),
        intervalDays = 1, anchorMonday = LocalDate.now().minusDays(3).toString(),
    )
    return AppData(groups = listOf(group), alarms = listOf(alarm), settings = settings).also { AlarmStore(app).save(it) }
}
