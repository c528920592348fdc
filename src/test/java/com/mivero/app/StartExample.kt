/*
 * Launches MainActivity under Robolectric against the BackendStub server that TestBackend starts.
 * It waits for the feed to show a known token, prints every text in the screen's semantics tree,
 * and writes the window's pixels to a PNG.
 */
package com.mivero.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start example, not a test of the suite: runs the app on the backend stand-in with the sample data,
 * prints what the screen shows and saves a screenshot to target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs the outer rule's before() first and its after() last. So ApiClient points at
     * the server before the activity launches, and the server outlives the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestBackend()).around(composeRule)

    @Test
    fun start() {
        // The timeout is in milliseconds, and waitUntil throws if the token never appears, so a
        // failed load ends the run before anything is printed.
        composeRule.waitUntil(15_000) { composeRule.onAllNodesWithText("Glowfin").fetchSemanticsNodes().isNotEmpty() }
        composeRule.waitForIdle()
        // The unmerged tree keeps each text on its own node; in the merged tree a clickable card
        // would carry all its children's texts as one list.
        composeRule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        composeRule.runOnIdle {
            val view = composeRule.activity.window.decorView
            // Drawing gives real pixels only because the class runs in the NATIVE graphics mode.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and opening the stream throws if the
            // target folder does not exist.
            File("target/start-screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/start-screenshot.png")
    }
}
