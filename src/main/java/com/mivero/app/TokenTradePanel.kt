/*
 * Renders a buy and sell card for one token. Two chips pick the direction, a text field takes the
 * amount, one effect fetches a debounced swap quote for that pair, and a second effect loads the
 * wallet's SOL and token balance whenever the connected key changes. The button checks the amount,
 * opens the wallet sign-in sheet when no wallet is connected, and otherwise asks the API to
 * prepare a swap, decodes its Base64 transaction and hands the bytes to the wallet controller to
 * sign and send. A sent trade is kept as a SubmittedTrade and shown in its own card, and every
 * failure lands in tradeError under the button.
 */
package com.mivero.app

import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.MathContext
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Buy spends SOL for the token, sell spends the token for SOL; type is "buy" or "sell". */
@Composable
fun TokenTradePanel(
    tokenAddress: String,
    symbol: String,
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    onShowSnackbar: (String) -> Unit,
) {
    // The scope belongs to this composable, so a trade or sign-in launched from a click is
    // cancelled if the panel leaves composition.
    val scope = rememberCoroutineScope()
    // Saveable, so the typed order survives the panel scrolling out of the LazyColumn.
    var type by rememberSaveable { mutableStateOf("buy") }
    var amountText by rememberSaveable { mutableStateOf("") }
    // Quote state uses plain remember because the quote effect refetches it whenever the panel
    // enters composition again, so only the inputs need saving.
    var quote by remember { mutableStateOf<QuoteData?>(null) }
    var quoteError by remember { mutableStateOf<String?>(null) }
    // Stays null until the balance effect succeeds, and is reset whenever the wallet changes, so
    // no balance row is shown for an old key.
    var balance by remember { mutableStateOf<WalletBalance?>(null) }
    // While true, the button is disabled and its label reads "Submitting…".
    var submitting by remember { mutableStateOf(false) }
    // The last trade that reached the wallet, cleared when a new submission starts so an old
    // signature never sits beside a new error.
    var submitted by remember { mutableStateOf<SubmittedTrade?>(null) }
    var tradeError by remember { mutableStateOf<String?>(null) }
    var showWalletSheet by remember { mutableStateOf(false) }
    // NaN fails the > 0 test too, so only a real positive number counts as an amount.
    val amount = amountText.toDoubleOrNull()?.takeIf { it > 0 }
    // Example: with type "sell" and symbol GLOW, spendUnit is GLOW and receiveUnit is SOL, so the
    // field is labelled in GLOW; "0.5", "0", "-1" and "abc" typed there give amount 0.5, null,
    // null and null.
    val (spendUnit, receiveUnit) = tradeUnits(type, symbol)

    // Every edit restarts this effect, so the delay debounces typing into one request.
    LaunchedEffect(type, amountText) {
        // Clearing first means the old quote never shows against a new amount or direction,
        // whether the next quote is still pending or the amount is invalid.
        quote = null
        quoteError = null
        // An empty or non-positive amount stops here, leaving neither a quote nor an error.
        if (amount == null) return@LaunchedEffect
        delay(400)
        val result = runCatching { ApiClient.getSwapQuote(tokenAddress, type, amount) }
        // runCatching also catches the cancellation of a superseded request; it must not
        // overwrite the newer one.
        ensureActive()
        // A failure whose exception has no message shows the fallback text instead.
        result.onSuccess { quote = it }.onFailure { quoteError = it.message ?: "Quote failed" }
    }

    // Keyed on both connection and key, so connecting, disconnecting or switching accounts all
    // reload the balance.
    LaunchedEffect(wallet.connected, wallet.publicKey) {
        balance = null
        if (!wallet.connected) return@LaunchedEffect
        val result = runCatching { ApiClient.getWalletBalance(wallet.publicKey, tokenAddress) }
        ensureActive()
        // A failed load leaves balance null, which hides the row, and shows no error.
        balance = result.getOrNull()
    }

    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionHeader("Trade")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a chip changes type, which restarts the quote effect for the same
                // amount.
                listOf("buy", "sell").forEach { option ->
                    FilterChip(
                        selected = type == option,
                        onClick = { type = option },
                        label = { Text(tradeVerb(option)) },
                    )
                }
            }
            // Editing the amount also clears the last trade error, such as the prompt for a
            // positive amount, so it does not linger over a new value.
            OutlinedTextField(
                value = amountText,
                onValueChange = {
                    amountText = it
                    tradeError = null
                },
                label = { Text("Amount ($spendUnit)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            quote?.let {
                // Example: an outputAmount of 1234567.89 rounds to six significant digits and
                // prints as 1234570, with no exponent.
                Text("You receive ≈ ${formatAmount(it.outputAmount)} $receiveUnit", color = TextPrimary, fontWeight = FontWeight.SemiBold)
                // Locale.US keeps the decimal point a dot whatever the device locale, so 1.234
                // prints as 1.23.
                Text("Price impact ${String.format(Locale.US, "%.2f", it.priceImpactPct)}%", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
                Text("Route ${it.routeLabel}", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
            }
            quoteError?.let { Text(it, color = Risk, style = MaterialTheme.typography.bodyMedium) }
            balance?.let {
                Text(
                    "Balance: ${formatAmount(it.sol)} SOL · ${formatAmount(it.tokenBalance)} $symbol",
                    color = TextMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Button(
                onClick = {
                    val value = amount
                    when {
                        // A bad amount is reported before the wallet is checked, so a user who is
                        // not connected and has an empty field sees the amount prompt first.
                        value == null -> tradeError = "Enter an amount greater than 0"
                        // Without a wallet the sheet opens instead of trading, and nothing is
                        // resubmitted after sign-in, so the user taps again.
                        !wallet.connected -> showWalletSheet = true
                        else -> scope.launch {
                            submitting = true
                            tradeError = null
                            submitted = null
                            try {
                                // The server builds the transaction for this wallet's key; here it
                                // is only decoded and passed on.
                                val preparation = ApiClient.prepareSwap(type, tokenAddress, value, wallet.publicKey)
                                // A string that is not valid Base64 makes decode throw, which the
                                // generic catch reports as a trade failure.
                                val bytes = Base64.decode(preparation.transaction, Base64.DEFAULT)
                                val signature = walletController.signAndSendTransaction(bytes)
                                // expectedOutput comes from the preparation rather than the
                                // on-screen quote, so it matches the transaction that was signed.
                                submitted = SubmittedTrade(signature, preparation.expectedOutput, type, value)
                            } catch (e: WalletUnavailableException) {
                                // A missing wallet app is reported both inline and as a snackbar,
                                // and without the "Trade failed" prefix.
                                tradeError = e.message
                                e.message?.let(onShowSnackbar)
                            } catch (e: Exception) {
                                tradeError = "Trade failed: ${e.message}"
                            }
                            // Reached after success and after either catch, so the button comes
                            // back in every one of those cases.
                            submitting = false
                        }
                    }
                },
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
            ) { Text(if (submitting) "Submitting…" else "${tradeVerb(type)} $symbol", fontWeight = FontWeight.SemiBold) }
            tradeError?.let { Text(it, color = Risk, style = MaterialTheme.typography.bodyMedium) }
            // The card stays until the next submission starts, even if the chips or the amount
            // change in the meantime.
            submitted?.let { SubmittedTradeCard(it, symbol) }
        }
    }

    // Set only by the trade button when no wallet is connected, and dismissing the sheet leaves
    // the typed order as it was.
    if (showWalletSheet) {
        WalletSignInSheet(
            state = wallet,
            onSignIn = {
                // As on the Me tab, only a connected result closes the sheet, so a failure can be
                // retried from it.
                scope.launch {
                    // signInFromSheet also publishes each state through onWalletChanged, so a
                    // connected result reaches the wallet parameter and restarts the balance
                    // effect.
                    if (signInFromSheet(wallet, walletController, onWalletChanged).connected) showWalletSheet = false
                }
            },
            onDismiss = { showWalletSheet = false },
        )
    }
}

/**
 * Shows a sent trade: its verb and spent amount, the expected output when the server gave one, and
 * the signature in monospace inside a SelectionContainer so it can be copied.
 */
@Composable
private fun SubmittedTradeCard(trade: SubmittedTrade, symbol: String) {
    // Units follow the submitted trade's type, not the chips, which may have changed since.
    val (spendUnit, receiveUnit) = tradeUnits(trade.tradeType, symbol)
    Card(
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceRaised),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Trade submitted", color = Live, fontWeight = FontWeight.Bold)
            Text("${tradeVerb(trade.tradeType)} · ${formatAmount(trade.amount)} $spendUnit", color = TextBody)
            // expectedOutput is nullable, and the row is left out rather than shown as zero.
            trade.expectedOutput?.let { Text("Expected ≈ ${formatAmount(it)} $receiveUnit", color = TextBody) }
            Text("Signature", color = TextMuted, style = MaterialTheme.typography.labelSmall)
            SelectionContainer {
                Text(trade.signature, color = TextPrimary, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** The (spent, received) units of a trade type. */
private fun tradeUnits(type: String, symbol: String): Pair<String, String> =
    if (type == "buy") "SOL" to symbol else symbol to "SOL"

/**
 * Any type other than "buy" reads as Sell, which matches the units that tradeUnits gives.
 */
private fun tradeVerb(type: String): String = if (type == "buy") "Buy" else "Sell"

/** Up to 6 significant digits in plain notation, so neither tiny nor huge amounts show an exponent. */
private fun formatAmount(value: Double): String =
    value.toBigDecimal().round(MathContext(6)).stripTrailingZeros().toPlainString()
