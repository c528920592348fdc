/*
 * Provides the modal sheet that asks a wallet app to sign in, plus the suspend helper that both
 * callers run when its button is tapped. The sheet holds no state of its own. It draws the
 * WalletState it is given, showing a spinner while connecting and otherwise any error with a
 * sign-in or retry button, and it reports sign-in and dismissal through callbacks. signInFromSheet
 * drives that state: it publishes a connecting state before the wallet call and the final state
 * after it, so the sheet and the caller redraw from the same value.
 */
package com.mivero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Bottom sheet that asks the wallet app to sign in; MeScreen owns the state and closes it on success. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletSignInSheet(state: WalletState, onSignIn: () -> Unit, onDismiss: () -> Unit) {
    // The context is read during composition because openBrowser runs later, inside a click
    // handler where composition locals cannot be read.
    val context = LocalContext.current
    // Swiping the sheet away or tapping outside it calls onDismiss, the same callback as Cancel.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = SurfaceColor) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Sign in with your wallet", style = MaterialTheme.typography.titleLarge, color = TextPrimary)
            Text(
                "Your wallet app signs a message that proves you own the address. No funds move and nothing is sent on-chain.",
                style = MaterialTheme.typography.bodyMedium,
                color = TextBody,
            )
            // While connecting, the error and the buttons give way to the spinner, so no second
            // sign-in button is offered mid-request.
            if (state.connecting) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Primary, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Signing in…", style = MaterialTheme.typography.bodyMedium, color = TextMuted)
                }
            } else {
                state.error?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Risk) }
                // Without a wallet app retrying cannot help, so the directory to install one comes first.
                if (state.error?.contains("Wallet not found", ignoreCase = true) == true) {
                    OutlinedButton(
                        onClick = { openBrowser(context, "https://solanamobile.com/wallets") },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        content = walletConnectOpenWalletButton,
                    )
                }
                // Whichever label is shown, the button calls the same onSignIn; only its content
                // switches to the try-again version when an error is present.
                Button(
                    onClick = onSignIn,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    content = if (state.error != null) walletConnectTryAgainButton else walletConnectSignInButton,
                )
            }
            // Cancel stays visible even while connecting, so the user can leave without waiting
            // for the wallet.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                content = walletConnectCancelButton,
            )
        }
    }
}

/**
 * The sign-in both callers of the sheet run; returns the state it ends in. The previous error is
 * cleared and the spinner is shown while signIn suspends, so the sheet, which receives the same
 * wallet state, can show progress too. Any throw from signIn becomes a fresh WalletState that
 * carries only the message, so the card takes its error branch instead of staying on
 * "connecting"; "Sign-in failed" is used when the exception has no message.
 */
suspend fun signInFromSheet(
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
): WalletState {
    // copy keeps the rest of the current state, such as the public key, while marking it
    // connecting and dropping the old error.
    onWalletChanged(wallet.copy(connecting = true, error = null))
    val result = try {
        walletController.signIn()
    } catch (e: Throwable) {
        // Every other field takes WalletState's defaults, so nothing from the earlier state, such
        // as its key, carries over into the failure.
        WalletState(error = e.message ?: "Sign-in failed")
    }
    // The same value is published and returned, so a caller can branch on it at once without
    // waiting for recomposition, as the trade panel does with connected.
    onWalletChanged(result)
    return result
}
