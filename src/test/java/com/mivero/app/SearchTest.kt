/*
 * UI tests for the Search tab. A matching query lists its results and opens detail on tap, a query
 * with no match shows the empty message, and a blank query sends no request at all.
 */
package com.mivero.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTestBase() {
    private fun search(query: String) {
        composeRule.onNode(hasSetTextAction()).performTextReplacement(query)
        // Moves the Compose test clock forward, so a time-based delay before the request passes
        // without real waiting.
        composeRule.mainClock.advanceTimeBy(400)
    }

    @Test
    fun queryListsMatchesAndTapOpensDetail() {
        composeRule.onNodeWithText("Search").performClick()
        search("tide")
        waitForText("Tidewater")
        // GLOW being absent shows that the list was filtered rather than showing every token.
        composeRule.onNodeWithText("GLOW").assertDoesNotExist()
        composeRule.onNodeWithText("Tidewater").performClick()
        waitForText("Market cap")
    }

    @Test
    fun blankQuerySendsNothingAndNoMatchSaysSo() {
        composeRule.onNodeWithText("Search").performClick()
        search("zzz")
        waitForText("No tokens match \"zzz\"")
        // From here on, any request the app sends fails.
        backend.server.stop()
        search("   ")
        composeRule.waitForIdle()
        // With the backend gone, a request would end in "Search failed".
        Thread.sleep(500)
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Search failed", substring = true).assertDoesNotExist()
        // The earlier no-match message is gone too, so a blank query clears the old results
        // instead of keeping them.
        composeRule.onNodeWithText("No tokens match", substring = true).assertDoesNotExist()
    }
}
