/*
 * Opens the Glowfin detail from the feed and checks its figures, the watchlist toggle against
 * WatchlistStore, and the story view with back navigation. It then tests the buy form: a full buy
 * through wallet sign-in that ends in a Base58 signature, and the refusals for an empty amount and
 * for a missing wallet.
 */
package com.mivero.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenDetailTest : AppTestBase() {
    /**
     * Glowfin's token address, used to ask WatchlistStore directly whether the token is saved.
     */
    private val glow = "89JhdzsLqJn9VHgTDWSwAe5Ddhub77tKvh2fijMcC3Lx"

    private fun openGlow() {
        waitForText("Glowfin", substring = true)
        composeRule.onNodeWithText("Glowfin").performClick()
        waitForText("Market cap", substring = true)
    }

    /**
     * More than one scrollable node exists while the feed stays composed under the detail; onLast
     * takes the last one in tree order, here taken to be the detail's list.
     */
    private fun scrollTo(text: String) =
        composeRule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text, substring = true))

    @Test
    fun detailShowsFiguresTogglesWatchlistAndOpensStory() {
        openGlow()
        // Feed card behind holds the other copy.
        composeRule.onAllNodesWithText("$0.004213").assertCountEquals(2)
        composeRule.onNodeWithText("$4.2M").assertExists()
        scrollTo("A viral thread")
        composeRule.onAllNodesWithText("A viral thread", substring = true).assertCountEquals(2)
        // The store is read after each tap, so the test proves the save is written and not only
        // that the icon changed.
        val store = WatchlistStore(composeRule.activity)
        composeRule.onNodeWithContentDescription("Save to watchlist").performClick()
        composeRule.onNodeWithContentDescription("Remove from watchlist").assertExists()
        assertEquals(true, store.isSaved(glow))
        composeRule.onNodeWithContentDescription("Remove from watchlist").performClick()
        composeRule.onNodeWithContentDescription("Save to watchlist").assertExists()
        assertEquals(false, store.isSaved(glow))
        scrollTo("View story")
        composeRule.onNodeWithText("View story").performClick()
        waitForText("@reefwatcher on X", substring = true)
        // Back goes through the activity's dispatcher. No story text left and View story still
        // present show that the story closed and the detail stayed.
        composeRule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        composeRule.onAllNodesWithText("@reefwatcher on X").assertCountEquals(0)
        composeRule.onNodeWithText("View story").assertExists()
    }

    @Test
    fun buyWithWalletSignsInFromConfirmAndShowsSignature() {
        installWallet()
        openGlow()
        scrollTo("Buy GLOW")
        // onNode fails unless exactly one node accepts text, so the amount field must be the
        // screen's only text input.
        composeRule.onNode(hasSetTextAction()).performTextInput("0.5")
        waitForText("You receive ≈", substring = true)
        scrollTo("Buy GLOW")
        composeRule.onNodeWithText("Buy GLOW").performClick()
        // The first Buy tap has no wallet session and asks to sign in; once the sign-in prompt is
        // gone, the second tap submits.
        composeRule.onNodeWithText("Sign in with wallet").performClick()
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodesWithText("Sign in with your wallet").fetchSemanticsNodes().isEmpty()
        }
        composeRule.onNodeWithText("Buy GLOW").performClick()
        waitForText("Trade submitted", substring = true)
        val base58 = Regex("[1-9A-HJ-NP-Za-km-z]{86,88}")
        // Text holds a list per node, so a node matches if any one of its texts is entirely the
        // signature.
        composeRule.onNode(SemanticsMatcher("signature") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { base58.matches(it.text) } == true
        }).assertExists()
    }

    @Test
    fun emptyAmountAndMissingWalletSubmitNothing() {
        // There is no installWallet here, so the sign-in below has no wallet to find.
        openGlow()
        scrollTo("Buy GLOW")
        composeRule.onNodeWithText("Buy GLOW").performClick()
        waitForText("Enter an amount greater than 0", substring = true)
        // An empty amount is refused before any sign-in prompt opens.
        composeRule.onAllNodesWithText("Sign in with your wallet").assertCountEquals(0)
        composeRule.onNode(hasSetTextAction()).performTextInput("1")
        composeRule.onNodeWithText("Buy GLOW").performClick()
        composeRule.onNodeWithText("Sign in with wallet").performClick()
        waitForText("Wallet not found", substring = true)
        composeRule.onAllNodesWithText("Trade submitted").assertCountEquals(0)
    }
}
