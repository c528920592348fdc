/*
 * Renders the account screen: a wallet card that switches among signing-in, connected, error and
 * disconnected views, then About, a social link and a disclaimer. The screen keeps no wallet state
 * of its own. It reads the WalletState it is given, reports the disconnect states through
 * onWalletChanged and hands that callback to signInFromSheet, so the caller must pass the new
 * state back in for the card to change. Connecting goes through a local flag that shows
 * WalletSignInSheet. Both the sheet's sign-in and the disconnect run in a coroutine scope tied to
 * this composition. SettingsRow gives the tappable rows one shared layout.
 */
package com.mivero.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Me / wallet: Solana Mobile wallet connect + About. */
@Composable
fun MeScreen(
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    onOpenAbout: () -> Unit,
    showSnackbar: (String) -> Unit,
) {
    val context = LocalContext.current
    // Click handlers cannot call suspend code directly, so disconnect and sign-in are launched
    // here; the scope is cancelled when MeScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // Held with remember, not rememberSaveable, so an open sign-in sheet does not survive a
    // configuration change such as rotation.
    var showWalletSheet by remember { mutableStateOf(false) }

    // Four items in order: the wallet card, About, the social link and the disclaimer.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = SurfaceColor),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.AccountBalanceWallet,
                            contentDescription = null,
                            tint = if (wallet.connected) Primary else TextMuted,
                            modifier = Modifier.size(24.dp),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Wallet",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = TextPrimary,
                        )
                    }
                    Spacer(Modifier.height(14.dp))

                    // The branches are checked in priority order: connecting wins even if
                    // connected or error is also set, so the disconnect flow below can show the
                    // spinner while the old connected data is still present.
                    if (wallet.connecting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Primary,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text("Signing in…", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
                    } else if (wallet.connected) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weight makes the address take the spare width, which keeps the
                            // copy button at the row's end.
                            Text(
                                shortAddress(wallet.publicKey),
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                                modifier = Modifier.weight(1f),
                                color = TextPrimary,
                            )
                            // Copies the full publicKey, not the shortened text shown beside it.
                            IconButton(onClick = {
                                copyToClipboard(context, "Wallet address", wallet.publicKey)
                                showSnackbar("Wallet address copied")
                            }) { copyIcon() }
                        }
                        // Null and whitespace-only labels both show nothing, so "  " adds no empty
                        // line.
                        wallet.accountLabel?.takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.labelMedium, color = TextMuted)
                        }
                        wallet.signedAt?.let { signed ->
                            Spacer(Modifier.height(4.dp))
                            // signedAt is epoch milliseconds; Instant.toString turns it into
                            // ISO-8601 text, which is the form formatRelativeTime takes here.
                            Text(
                                "Signed in ${formatRelativeTime(java.time.Instant.ofEpochMilli(signed).toString())}",
                                style = MaterialTheme.typography.labelSmall,
                                color = TextMuted,
                            )
                        }
                        Spacer(Modifier.height(14.dp))
                        Text(
                            "App-scoped identity — Story Tape never holds your keys.",
                            style = MaterialTheme.typography.labelSmall,
                            color = TextMuted,
                        )
                        Spacer(Modifier.height(14.dp))
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // Setting connecting first switches the card to the spinner
                                    // and clears any old error. The controller's result then
                                    // replaces the whole state, including the connecting flag.
                                    onWalletChanged(wallet.copy(connecting = true, error = null))
                                    onWalletChanged(walletController.disconnect())
                                    // Shown after disconnect returns, whatever state it returned.
                                    showSnackbar("Wallet disconnected")
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                        ) { Text("Disconnect") }
                    } else {
                        // The let block always yields a non-null Unit, so the run fallback below
                        // runs only when error is null.
                        wallet.error?.let { err ->
                            if (err.contains("Wallet not found", ignoreCase = true)) {
                                Text(
                                    "Wallet not found — open a Solana Mobile wallet app",
                                    color = Risk,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Spacer(Modifier.height(12.dp))
                                // Opens the public wallets directory through an ACTION_VIEW
                                // intent, so the system picks the app that handles the web link.
                                OutlinedButton(
                                    onClick = {
                                        context.startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://solanamobile.com/wallets"),
                                            ),
                                        )
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                ) { Text("Open wallets directory") }
                                Spacer(Modifier.height(8.dp))
                                // Both error branches retry by reopening the sign-in sheet rather
                                // than calling the controller directly.
                                Button(
                                    onClick = { showWalletSheet = true },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                ) { Text("Try again") }
                            } else {
                                // Any other error text is shown exactly as stored in WalletState.
                                Text(err, color = Risk, style = MaterialTheme.typography.bodyMedium)
                                Spacer(Modifier.height(12.dp))
                                Button(
                                    onClick = { showWalletSheet = true },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                ) { Text("Retry") }
                            }
                        } ?: run {
                            // Shown only when not connecting, not connected and with no error,
                            // which is the first-run state.
                            Text(
                                "Connect a Solana Mobile wallet to establish your review identity.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = TextMuted,
                            )
                            Spacer(Modifier.height(14.dp))
                            // The fixed 48 dp height makes the main call to action taller than the
                            // other buttons on the card.
                            Button(
                                onClick = { showWalletSheet = true },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(48.dp),
                                shape = RoundedCornerShape(8.dp),
                            ) {
                                Icon(Icons.Filled.Shield, contentDescription = null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Connect wallet", fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }

        item {
            // onOpenAbout is passed straight through, so navigation is left to the caller.
            SettingsRow(
                Icons.Filled.Info,
                "About & Disclaimers",
                "Product summary, data sources, terms",
                onOpenAbout,
            )
        }

        item {
            SettingsRow(
                Icons.Filled.Warning,
                "X / @ExampleHandle",
                "Follow Story Tape on X",
                onClick = {
                    if (!openBrowser(context, "https://x.com/ExampleHandle")) {
                        showSnackbar("Could not open the link")
                    }
                },
            )
        }

        item { disclaimerItem() }
    }

    // The sheet gets the same wallet state as the card, so the connecting flag and any error show
    // inside it while sign-in runs.
    if (showWalletSheet) {
        WalletSignInSheet(
            state = wallet,
            onSignIn = {
                scope.launch {
                    // The wallet captured here is the one from the composition that built this
                    // lambda; the controller and callback go to signInFromSheet, which returns the
                    // resulting state.
                    val result = signInFromSheet(wallet, walletController, onWalletChanged)
                    // The sheet closes only on a connected result. On failure it stays open, and
                    // dismissing it is left to the user.
                    if (result.connected) showWalletSheet = false
                }
            },
            onDismiss = { showWalletSheet = false },
        )
    }
}

/**
 * A full-width tappable card with a leading tinted icon, a title over a subtitle, and a trailing
 * chevron. The Card's onClick makes the whole surface one tap target, so callers pass a single
 * action and need no click modifier.
 */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, tint = Primary, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column all width left after both icons, so long titles
            // wrap instead of pushing the chevron off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = TextPrimary)
                Text(subtitle, style = MaterialTheme.typography.labelSmall, color = TextMuted)
            }
            // The auto-mirrored arrow flips in right-to-left layouts, so it keeps pointing toward
            // the trailing edge.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = TextMuted)
        }
    }
}
