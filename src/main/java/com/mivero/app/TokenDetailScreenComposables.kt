/*
 * Supplies the token detail screen's back icon and button bodies as internal composable lambdas.
 * The back icon has no receiver, so it fits any plain composable slot. The two button bodies run
 * in RowScope, the receiver of Material3 button content, and lay out an open-in-new icon, an 8dp
 * gap and a label.
 */
package com.mivero.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Unlike the button icons below, this icon has a content description, so screen readers announce
 * it as Back.
 */
internal val tokenDetailBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary)
}

/**
 * The icon's description is null because the label already names the action.
 */
internal val tokenDetailViewStoryButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text("View story", color = TextBody, fontWeight = FontWeight.SemiBold)
}

/**
 * Same layout as the view-story body, but the label keeps the default font weight.
 */
internal val tokenDetailViewOnExplorerButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text("View on explorer", color = TextBody)
}
