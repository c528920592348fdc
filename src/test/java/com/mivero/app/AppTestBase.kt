/*
 * Base class for the Compose UI tests: it starts MainActivity with the TestBackend rule wrapped
 * around it, and it offers helpers to wait for text and to make a wallet app resolvable.
 */
package com.mivero.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** The UI tests' shared setup: MainActivity started against the backend stand-in. */
abstract class AppTestBase {
    protected val backend = TestBackend()
    protected val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule starts first and ends last, so the backend is already up when the activity
     * launches and loads its first screen.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(composeRule)

    /**
     * Polls the semantics tree for up to ten seconds until a node with the text exists; with
     * substring set, a partial match is enough.
     */
    protected fun waitForText(text: String, substring: Boolean = false) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets an activity resolve solana-wallet: links, which is how the wallet stand-in finds a wallet app. */
    protected fun installWallet() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/associate/local"))
        // Registers one activity for exactly this intent with Robolectric's package manager, so a
        // query for it resolves to a wallet app.
        shadowOf(composeRule.activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "wallet.example"; name = "Wallet" }
        })
    }
}
