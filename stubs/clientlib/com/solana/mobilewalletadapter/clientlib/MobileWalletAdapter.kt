// Stand-in for the Solana Mobile Wallet Adapter client library and the wallet app: it signs with a
// local Ed25519 key held for the process and sends nothing to any chain.
package com.solana.mobilewalletadapter.clientlib

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.UUID

class ActivityResultSender(val activity: ComponentActivity)

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

enum class Solana { Mainnet }

class AuthorizedAccount(val publicKey: ByteArray, val accountLabel: String?)

class AuthorizationResult(val authToken: String, val accounts: List<AuthorizedAccount>)

class SignaturesResult(val signatures: Array<ByteArray>)

sealed class TransactionResult<T> {
    class Success<T>(val payload: T, val authResult: AuthorizationResult) : TransactionResult<T>()
    class NoWalletFound<T>(val message: String) : TransactionResult<T>()
    class Failure<T>(val message: String, val e: Exception) : TransactionResult<T>()
}

/** The wallet's operations inside a session, all signing with the one local key. */
class AdapterOperations internal constructor() {
    fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>): SignaturesResult {
        // A wallet signs only for accounts it holds.
        require(addresses.all { it.contentEquals(LocalWallet.publicKey) }) { "Address not authorized" }
        return SignaturesResult(Array(messages.size) { LocalWallet.sign(messages[it]) })
    }

    fun signAndSendTransactions(transactions: Array<ByteArray>): SignaturesResult =
        SignaturesResult(Array(transactions.size) { LocalWallet.sign(transactions[it]) })
}

/** One key pair for the process, so sign-in and later transactions use the same account. */
private object LocalWallet {
    private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    // The X.509 encoding ends with the raw 32-byte Ed25519 public key.
    val publicKey: ByteArray = keyPair.public.encoded.takeLast(32).toByteArray()

    fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run {
            initSign(keyPair.private)
            update(data)
            sign()
        }
}

class MobileWalletAdapter(val connectionIdentity: ConnectionIdentity) {
    /**
     * This stub never reads the value, while the library passes the chosen chain to the wallet
     * when authorizing.
     */
    var blockchain: Solana = Solana.Mainnet
    var authToken: String? = null

    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend (AdapterOperations, AuthorizationResult) -> T,
    ): TransactionResult<T> {
        // Like a device: a wallet exists only if some activity handles the association intent.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/associate/local"))
        @Suppress("DEPRECATION")
        val handlers = sender.activity.packageManager.queryIntentActivities(intent, 0)
        if (handlers.isEmpty()) {
            return TransactionResult.NoWalletFound("No wallet found")
        }
        // A known token is reauthorized as is; otherwise the wallet issues a new one.
        val token = authToken ?: UUID.randomUUID().toString()
        authToken = token
        // Every session is authorized at once with no wallet screen, whereas with the library a
        // wallet app asks the user, who can decline.
        val auth = AuthorizationResult(token, listOf(AuthorizedAccount(LocalWallet.publicKey, "Stand-in wallet")))
        return try {
            TransactionResult.Success(block(AdapterOperations(), auth), auth)
        } catch (e: Exception) {
            TransactionResult.Failure(e.message ?: "Wallet request failed", e)
        }
    }

    suspend fun disconnect(sender: ActivityResultSender) {
        // This stub only forgets the token; the library also asks the wallet to deauthorize it.
        authToken = null
    }
}
