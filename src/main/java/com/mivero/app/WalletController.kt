/*
 * Keeps a Solana Mobile Wallet Adapter session and mirrors it in SharedPreferences so wallet state
 * survives restarts. signIn authorizes, has the wallet sign a timestamped message, then saves the
 * first account's Base58 key, label, auth token and time. load rebuilds state from those saved
 * keys without contacting the wallet, and disconnect clears both the adapter session and the
 * prefs.
 */
package com.mivero.app

import android.content.SharedPreferences
import android.net.Uri
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult

class WalletController(
  private val sender: ActivityResultSender,
  private val prefs: SharedPreferences
) {
  private val adapter = MobileWalletAdapter(
    ConnectionIdentity(
      identityUri = Uri.parse("https://wallet-app.example"),
      iconUri = Uri.parse("favicon.ico"),
      identityName = "Story Tape"
    )
  ).apply {
    blockchain = Solana.Mainnet
    // Seeded once from prefs at construction; it is null before the first sign-in or after
    // disconnect clears prefs.
    authToken = prefs.getString(KEY_AUTH_TOKEN, null)
  }

  fun load(): WalletState {
    val publicKey = prefs.getString(KEY_PUBLIC_KEY, null).orEmpty()
    val accountLabel = prefs.getString(KEY_ACCOUNT_LABEL, null)
    // contains() separates an absent time (null) from a stored 0, since getLong alone returns the
    // 0 default for both.
    val signedAt = if (prefs.contains(KEY_SIGNED_AT)) prefs.getLong(KEY_SIGNED_AT, 0L) else null
    // A missing or blank key means not connected, so any saved label or time is ignored.
    if (publicKey.isBlank()) {
      return WalletState()
    }
    return WalletState(
      publicKey = publicKey,
      accountLabel = accountLabel,
      connected = true,
      signedAt = signedAt
    )
  }

  suspend fun signIn(): WalletState {
    // The current time makes the signed message differ between sign-ins.
    val message = "Sign in to Story Tape\nThis message proves wallet ownership for your review identity.\nTimestamp: ${System.currentTimeMillis()}"
    return when (val result = adapter.transact(sender) { response, authResult ->
      val account = authResult.accounts.firstOrNull() ?: error("No wallet account authorized")
      // Signing the message proves ownership of the authorized account
      response.signMessagesDetached(
        arrayOf(message.toByteArray(Charsets.UTF_8)),
        arrayOf(account.publicKey)
      )
      authResult
    }) {
      is TransactionResult.Success -> {
        val account = result.authResult.accounts.firstOrNull()
        // The raw key bytes are Base58-encoded; a null account yields an empty string and the
        // error branch below.
        val publicKey = account?.publicKey?.let { Base58Codec.encode(it) }.orEmpty()
        if (publicKey.isBlank()) {
          WalletState(error = "No wallet account authorized")
        } else {
          prefs.edit()
            .putString(KEY_PUBLIC_KEY, publicKey)
            .putString(KEY_ACCOUNT_LABEL, account?.accountLabel)
            .putString(KEY_AUTH_TOKEN, result.authResult.authToken)
            .putLong(KEY_SIGNED_AT, System.currentTimeMillis())
            .apply()
          WalletState(
            publicKey = publicKey,
            accountLabel = account?.accountLabel,
            connected = true,
            signedAt = System.currentTimeMillis()
          )
        }
      }

      is TransactionResult.NoWalletFound -> WalletState(error = "Wallet not found — open a Solana Mobile wallet app")
      is TransactionResult.Failure -> WalletState(error = result.message)
    }
  }

  suspend fun disconnect(): WalletState {
    // A failed wallet-side disconnect is swallowed so local state is cleared regardless.
    runCatching { adapter.disconnect(sender) }
    // clear() wipes every entry in this preferences file, not only the four keys below.
    prefs.edit().clear().apply()
    return WalletState()
  }

  @Throws(WalletUnavailableException::class)
  suspend fun signAndSendTransaction(transaction: ByteArray): String {
    return when (val result = adapter.transact(sender) { response, _ ->
      response.signAndSendTransactions(arrayOf(transaction))
    }) {
      is TransactionResult.Success -> {
        // Only the first signature is encoded, since one transaction is sent.
        val signature = result.payload.signatures.firstOrNull()
          ?: error("No signature returned from wallet")
        Base58Codec.encode(signature)
      }

      is TransactionResult.NoWalletFound -> throw WalletUnavailableException("Wallet not found — open a Solana Mobile wallet app")
      is TransactionResult.Failure -> throw Exception(result.message)
    }
  }

  private companion object {
    const val KEY_PUBLIC_KEY = "public_key"
    const val KEY_ACCOUNT_LABEL = "account_label"
    const val KEY_AUTH_TOKEN = "auth_token"
    const val KEY_SIGNED_AT = "signed_at"
  }
}
