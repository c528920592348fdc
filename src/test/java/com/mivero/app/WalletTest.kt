/*
 * Checks the Me tab's wallet flow. Sign-in stores a public key in shared preferences, which the
 * tests read back directly; the key survives activity recreation and is removed on disconnect.
 * Without a wallet, the not-found prompt offers the wallet directory and a retry. Opened links are
 * checked through the intents Robolectric records, and Base58Codec is checked against fixed
 * vectors.
 */
package com.mivero.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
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
class WalletTest : AppTestBase() {
    private fun click(text: String) = composeRule.onNodeWithText(text).performClick()

    /**
     * Reads what sign-in persisted rather than what the screen shows; null means no key is stored.
     */
    private fun prefKey() = composeRule.activity.getSharedPreferences("wallet", Context.MODE_PRIVATE)
        .getString("public_key", null)

    /**
     * nextStartedActivity removes the intent it returns from Robolectric's record, so each call
     * sees the next launch, or null when none is left.
     */
    private fun nextUrl() = shadowOf(composeRule.activity).nextStartedActivity?.data?.toString()

    private fun signIn() {
        click("Me")
        click("Connect wallet")
        waitForText("Sign in with wallet")
        click("Sign in with wallet")
    }

    @Test
    fun signInCopyRecreateAndDisconnect() {
        installWallet()
        signIn()
        waitForText("Disconnect")
        val key = prefKey()!!
        // A 32-byte public key in Base58 normally comes to 43 or 44 characters.
        assertTrue(key.length in 43..44)
        listOf(shortAddress(key), "Stand-in wallet", "Signed in just now").forEach { composeRule.onNodeWithText(it).assertExists() }
        composeRule.onNodeWithContentDescription("Copy address").performClick()
        waitForText("Wallet address copied")
        val clipboard = composeRule.activity.getSystemService(ClipboardManager::class.java)
        // The clipboard must hold the full key, not the short form shown on screen.
        assertEquals(key, clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        // Recreation rebuilds the activity, so finding the address again shows that it is read
        // back from storage.
        composeRule.activityRule.scenario.recreate()
        waitForText(shortAddress(key))
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Disconnect"))
        click("Disconnect")
        waitForText("Connect wallet")
        assertEquals(null, prefKey())
    }

    @Test
    fun noWalletOffersDirectoryAndRetry() {
        signIn()
        val notFound = "Wallet not found — open a Solana Mobile wallet app"
        waitForText(notFound)
        assertEquals(2, composeRule.onAllNodesWithText(notFound).fetchSemanticsNodes().size)
        click("Open a Solana Mobile wallet app")
        assertEquals("https://solanamobile.com/wallets", nextUrl())
        click("Cancel")
        // onNodeWithText needs exactly one match, so the dialog must be gone before the next
        // click.
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("Cancel").fetchSemanticsNodes().isEmpty() }
        click("Try again")
        waitForText("Cancel")
        click("Cancel")
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("Cancel").fetchSemanticsNodes().isEmpty() }
        click("Open wallets directory")
        assertEquals("https://solanamobile.com/wallets", nextUrl())
        // A failed sign-in leaves no key behind.
        assertEquals(null, prefKey())
    }

    @Test
    fun xRowOpensBrowser() {
        click("Me")
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("X / @ExampleHandle"))
        click("X / @ExampleHandle")
        assertEquals("https://x.com/ExampleHandle", nextUrl())
    }

    @Test
    fun base58Vectors() {
        // Each leading zero byte encodes as a single '1'. The two zero bytes in the next vector
        // start it with "11", and four zero bytes give "1111".
        assertEquals("2NEpo7TZRRrLZSi2U", Base58Codec.encode("Hello World!".toByteArray()))
        assertEquals("11233QC4", Base58Codec.encode(byteArrayOf(0, 0, 0x28, 0x7f, 0xb4.toByte(), 0xcd.toByte())))
        assertEquals("", Base58Codec.encode(ByteArray(0)))
        assertEquals("1111", Base58Codec.encode(ByteArray(4)))
    }
}
