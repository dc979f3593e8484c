/*
 * Launches the app under Robolectric with native graphics against a StandIn server, then reports
 * what is on screen in two forms. texts walks the semantics tree and start prints the result for
 * every root, then draws the activity's decor view into a bitmap and writes it as a PNG. The
 * StandIn and the scenario are both closed by use, so the server process and the endpoint property
 * are cleared even if printing or drawing throws.
 */
package studio.garnovik.alarm

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-in server, launches the app as the launcher does,
 * prints the texts on the screen and saves a picture of it to target/start.png. Not part of the suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A node's own Text entries come before those of its children, so the list follows tree order;
     * nodes without text add nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap { texts(it) }

    @Test
    fun start() {
        StandIn().use {
            launchApp().use { scenario ->
                rule.waitForIdle()
                println("---- screen texts ----")
                // The unmerged tree keeps the text of each child node as its own entry instead of
                // folding it into a merged parent.
                rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }.forEach { println(it) }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The qualifiers w360dp-h740dp at xhdpi (2x) give a 720 by 1480 pixel screen.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // Quality is ignored for lossless PNG; the target directory must already exist
                    // or opening the stream fails.
                    File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("---- picture: target/start.png ----")
                }
            }
        }
    }
}
