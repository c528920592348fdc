package com.mivero.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Keeps both ends of the address, the parts people compare by eye. */
fun shortAddress(address: String): String =
    if (address.length > 10) "${address.take(4)}…${address.takeLast(4)}" else address

fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/** The copy button shows only this icon, so it carries the screen-reader label. */
internal val copyIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ContentCopy, contentDescription = "Copy address", tint = TextMuted)
}

internal val disclaimerItem: @Composable () -> Unit = {
    Text(
        DISCLAIMER,
        style = MaterialTheme.typography.labelSmall,
        color = TextDim,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
    )
}
