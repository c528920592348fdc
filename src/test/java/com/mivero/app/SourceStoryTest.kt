/*
 * UI tests for a token's story view and for the links on the About screen. The helpers scroll a
 * list, found by a text it contains, until a given node is composed, and then check that a tap
 * starts an ACTION_VIEW intent for the expected address. The tests edit the backend's data file to
 * add duplicate sources or to break a token. They then check deduplication and order, retry after
 * a failed load, and back navigation.
 */
package com.mivero.app

import android.content.Intent
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SourceStoryTest : AppTestBase() {
    private val source = "https://x.example/reefwatcher/status/1820045"
    private val summary = "Community token themed on bioluminescent fish."

    /**
     * Counts nodes whose text matches exactly, so 0 means the text is absent.
     */
    private fun count(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun openDetail() {
        waitForText("Glowfin")
        composeRule.onNodeWithText("Glowfin").performClick()
        waitForText("Market cap")
        // Lazy lists only compose visible items, so the story button must be scrolled into the
        // list before it can be found or tapped.
        scrollTo("Market cap", "View story")
    }

    private fun scrollTo(list: String, text: String) =
        composeRule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(list))).performScrollToNode(hasText(text))

    private fun clickOpens(list: String, text: String, url: String) {
        scrollTo(list, text)
        composeRule.onNodeWithText(text).performClick()
        // Robolectric records started activities instead of launching them, and the next one is
        // taken from that record.
        val intent = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun storyShowsSummaryAndUniqueSourcesThatOpenInBrowser() {
        val data = backend.dataFile
        // After the token's first link, adds one entry repeating the source address and one
        // repeating that link, both under new labels.
        data.writeText(data.readText().replace("\"https://glowfin.example\"}",
            "\"https://glowfin.example\"}, {\"label\": \"Dup\", \"url\": \"$source\"}, {\"label\": \"Again\", \"url\": \"https://glowfin.example\"}"))
        openDetail()
        composeRule.onNodeWithText("View story").performClick()
        waitForText(summary)
        // Each address shows once and the duplicate labels never show, so entries are deduplicated
        // by address.
        listOf(source, "https://glowfin.example", "https://x.example/glowfin").forEach { assertEquals(it, 1, count(it)) }
        assertEquals(0, count("Dup") + count("Again"))
        val top = { t: String -> composeRule.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y }
        // Vertical positions check the order: the source comes first, then the links in their data
        // order.
        assertTrue(top(source) < top("https://glowfin.example"))
        assertTrue(top("https://glowfin.example") < top("https://x.example/glowfin"))
        clickOpens("SOURCES", "https://x.example/glowfin", "https://x.example/glowfin")
        clickOpens("SOURCES", "OPEN ORIGINAL", source)
        // onLast takes the last Back node in the tree when more than one exists.
        composeRule.onAllNodesWithContentDescription("Back").onLast().performClick()
        composeRule.waitForIdle()
        assertEquals(0, count("SOURCES"))
        composeRule.onNodeWithText("View story").assertExists()
    }

    @Test
    fun failedStoryLoadShowsErrorAndRetryLoadsAgain() {
        val data = backend.dataFile
        val original = data.readText()
        val mint = "89JhdzsLqJn9VHgTDWSwAe5Ddhub77tKvh2fijMcC3Lx"
        openDetail()
        // Replacing the mint makes the next request for this token fail, while the detail already
        // on screen stays.
        data.writeText(original.replace(mint, "gone"))
        composeRule.onNodeWithText("View story").performClick()
        waitForText("Token not found: $mint")
        // With the data restored, Retry succeeds, and its button is gone once the summary shows.
        data.writeText(original)
        composeRule.onNodeWithText("Retry").performClick()
        waitForText(summary)
        assertEquals(0, count("Retry"))
    }

    @Test
    fun aboutOpensFromMeAndLinksOpenBrowser() {
        composeRule.onNodeWithText("Me").performClick()
        composeRule.onNodeWithText("About & Disclaimers").performClick()
        waitForText("Privacy policy")
        clickOpens("LICENSES", "Privacy policy", "https://sample-app.example/privacy")
        // Sends back through the activity's dispatcher, the same path the system back action
        // takes.
        composeRule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForIdle()
        assertEquals(0, count("Privacy policy"))
        composeRule.onNodeWithText("About & Disclaimers").assertExists()
    }
}
