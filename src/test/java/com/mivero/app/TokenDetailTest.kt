package com.mivero.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TokenDetailTest {
    private val backend = TestBackend()
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(composeRule)

    private val glow = "89JhdzsLqJn9VHgTDWSwAe5Ddhub77tKvh2fijMcC3Lx"

    private fun waitForText(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openGlow() {
        waitForText("Glowfin")
        composeRule.onNodeWithText("Glowfin").performClick()
        waitForText("Market cap")
    }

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
        val store = WatchlistStore(composeRule.activity)
        composeRule.onNodeWithContentDescription("Save to watchlist").performClick()
        composeRule.onNodeWithContentDescription("Remove from watchlist").assertExists()
        assertEquals(true, store.isSaved(glow))
        composeRule.onNodeWithContentDescription("Remove from watchlist").performClick()
        composeRule.onNodeWithContentDescription("Save to watchlist").assertExists()
        assertEquals(false, store.isSaved(glow))
        scrollTo("View story")
        composeRule.onNodeWithText("View story").performClick()
        waitForText("@reefwatcher on X")
        composeRule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        composeRule.onAllNodesWithText("@reefwatcher on X").assertCountEquals(0)
        composeRule.onNodeWithText("View story").assertExists()
    }

    @Test
    fun buyWithWalletSignsInFromConfirmAndShowsSignature() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/associate/local"))
        shadowOf(composeRule.activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "wallet.example"; name = "Wallet" }
        })
        openGlow()
        scrollTo("Buy GLOW")
        composeRule.onNode(hasSetTextAction()).performTextInput("0.5")
        waitForText("You receive ≈")
        scrollTo("Buy GLOW")
        composeRule.onNodeWithText("Buy GLOW").performClick()
        composeRule.onNodeWithText("Sign in with wallet").performClick()
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodesWithText("Sign in with your wallet").fetchSemanticsNodes().isEmpty()
        }
        composeRule.onNodeWithText("Buy GLOW").performClick()
        waitForText("Trade submitted")
        val base58 = Regex("[1-9A-HJ-NP-Za-km-z]{86,88}")
        composeRule.onNode(SemanticsMatcher("signature") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { base58.matches(it.text) } == true
        }).assertExists()
    }

    @Test
    fun emptyAmountAndMissingWalletSubmitNothing() {
        openGlow()
        scrollTo("Buy GLOW")
        composeRule.onNodeWithText("Buy GLOW").performClick()
        waitForText("Enter an amount greater than 0")
        composeRule.onAllNodesWithText("Sign in with your wallet").assertCountEquals(0)
        composeRule.onNode(hasSetTextAction()).performTextInput("1")
        composeRule.onNodeWithText("Buy GLOW").performClick()
        composeRule.onNodeWithText("Sign in with wallet").performClick()
        waitForText("Wallet not found")
        composeRule.onAllNodesWithText("Trade submitted").assertCountEquals(0)
    }
}
