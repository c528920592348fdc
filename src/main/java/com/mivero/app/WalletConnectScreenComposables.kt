/*
 * Provides the wallet connect screen's button contents as internal RowScope composable lambdas,
 * each ready to pass as the content of a Material3 button.
 */
package com.mivero.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Spacer uses size, not width; inside a Row it still leaves an 8dp gap.
 */
internal val walletConnectOpenWalletButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
    Spacer(Modifier.size(8.dp))
    Text("Open a Solana Mobile wallet app")
}

internal val walletConnectTryAgainButton: @Composable RowScope.() -> Unit = {
    Text("Try again", fontWeight = FontWeight.Bold)
}

/**
 * Bold like Try again, unlike Cancel.
 */
internal val walletConnectSignInButton: @Composable RowScope.() -> Unit = {
    Text("Sign in with wallet", fontWeight = FontWeight.Bold)
}

/**
 * Only this label sets its own colour; the others take the button's content colour.
 */
internal val walletConnectCancelButton: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = TextBody)
}
