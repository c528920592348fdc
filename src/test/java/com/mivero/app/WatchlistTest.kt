/*
 * Seeds WatchlistStore directly, then checks the Watchlist tab against BackendStub. Saved entries
 * get fresh prices in their stored order and open the detail, and removing the last entry leads to
 * an empty state that links back to Tape. It also checks the store's own rules for toggle, update,
 * order and unreadable data.
 */
package com.mivero.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchlistTest : AppTestBase() {
    /**
     * This is a getter, so each use builds a new WatchlistStore on the current activity and every
     * check reads what is stored.
     */
    private val store get() = WatchlistStore(composeRule.activity)

    /**
     * The price 9.0 used below differs from the sample data, so the refresh shows when it
     * overwrites it.
     */
    private fun entry(address: String, symbol: String, price: Double?) =
        WatchlistEntry(address, symbol, null, null, price, null, null, null, null, "low", "")

    @Test
    fun savedEntriesRefreshInOrderAndTapOpensDetail() {
        val data = JSONObject(backend.dataFile.readText())
        val tokens = data.getJSONArray("tokens")
        val glow = tokens.getJSONObject(0).getString("tokenAddress")
        val tide = tokens.getJSONObject(1).getString("tokenAddress")
        // Saving GLOW and then TIDE leaves TIDE first, just as toggling B after A gives B, A in
        // storeRules; the refresh must keep that order.
        store.update(entry(glow, "GLOW", 9.0))
        store.update(entry(tide, "TIDE", 9.0))
        composeRule.onNodeWithText("Watchlist").performClick()
        waitForText("$1.23")
        assertEquals(listOf(tide, glow), store.load().map { it.tokenAddress })
        // TIDE's stored 9.0 has been replaced by 1.23, the price the screen waited for.
        assertEquals(1.23, store.load()[0].priceUsd)
        val top = { text: String -> composeRule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("TIDE") < top("GLOW"))
        composeRule.onNodeWithText("Tidewater").performClick()
        waitForText("Market cap")
        composeRule.onNodeWithContentDescription("Remove from watchlist").performClick()
        composeRule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        composeRule.onNodeWithText("Tidewater").assertDoesNotExist()
    }

    @Test
    fun removeLeavesEmptyStateThatLeadsToTape() {
        // BackendStub has no token with this address, so the row can only come from the saved
        // entry.
        store.update(entry("unknown-mint", "GONE", 2.0))
        composeRule.onNodeWithText("Watchlist").performClick()
        waitForText("GONE")
        composeRule.onNodeWithContentDescription("Remove GONE").performClick()
        waitForText("Removed GONE from watchlist")
        composeRule.onNodeWithText("Your watchlist is empty").assertExists()
        composeRule.onNodeWithText("Go to Tape").performClick()
        waitForText("Glowfin")
    }

    private fun profile(address: String) =
        TokenProfile(address, "S", null, null, null, "", "x", null, null, null, null, null, null, null, null, null, null, "low", "")

    @Test
    fun storeRules() {
        val profile = profile("A")
        // toggle answers with a pair whose first part is true when it saves; toggling the same
        // token again gives false to null and drops it.
        assertEquals(true, store.toggle(profile).first)
        store.toggle(profile("B"))
        assertEquals(listOf("B", "A"), store.load().map { it.tokenAddress })
        // update replaces a saved entry's fields but keeps its place in the order.
        store.update(entry("A", "NEW", 1.0))
        assertEquals(listOf("B", "A"), store.load().map { it.tokenAddress })
        assertEquals("NEW", store.load()[1].symbol)
        assertEquals(false to null, store.toggle(profile))
        assertEquals(listOf("B"), store.load().map { it.tokenAddress })
        // commit writes before it returns, so the load below reads the broken JSON and must give
        // an empty list.
        composeRule.activity.getSharedPreferences("watchlist", 0).edit().putString("watchlist_items", "[{").commit()
        assertTrue(store.load().isEmpty())
    }
}
