/*
 * Drives the Tape tab against BackendStub in three tests. They check header, tabs and
 * tap-to-detail, then cut the server under a loaded feed, then age the data file and break the
 * base URL, switching tabs away and back to force each reload.
 */
package com.mivero.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapeFeedTest : AppTestBase() {
    @Test
    fun startShowsHeaderTabsAndStoriesAndTapOpensDetail() {
        composeRule.onNodeWithText("Story Tape").assertExists()
        listOf("Tape", "Search", "Watchlist", "Me").forEach { composeRule.onNodeWithText(it).assertExists() }
        waitForText("Glowfin")
        composeRule.onNodeWithText("LIVE").assertExists()
        composeRule.onNodeWithText("Glowfin").performClick()
        waitForText("Market cap")
    }

    @Test
    fun failedRefreshKeepsStoriesUnderOfflineBannerWithStalePill() {
        waitForText("Glowfin")
        // With the server stopped, the test expects a timed refresh within the next 61 000 ms of
        // the compose clock to fail while the loaded stories stay on screen.
        backend.server.stop()
        composeRule.mainClock.advanceTimeBy(61_000)
        waitForText("Showing last-known stories — check your connection.")
        composeRule.onNodeWithText("Glowfin").assertExists()
        composeRule.onNodeWithText("STALE").assertExists()
    }

    @Test
    fun staleDataShowsStalePillAndFailedFirstLoadRetries() {
        waitForText("Glowfin")
        // Setting the time an hour back passes BackendStub's ten-minute STALE_AFTER_MS, so the
        // next profiles answer carries stale true.
        backend.dataFile.setLastModified(System.currentTimeMillis() - 3_600_000)
        composeRule.onNodeWithText("Search").performClick()
        composeRule.onNodeWithText("Tape").performClick()
        waitForText("STALE")
        val live = ApiClient.baseUrl
        // BackendStub answers a path it does not route with 404, so the next load fails.
        ApiClient.baseUrl = "$live/missing"
        composeRule.onNodeWithText("Search").performClick()
        composeRule.onNodeWithText("Tape").performClick()
        waitForText("Retry")
        // The real URL is put back before Retry so that the retry can succeed.
        ApiClient.baseUrl = live
        composeRule.onNodeWithText("Retry").performClick()
        waitForText("Glowfin")
    }
}
