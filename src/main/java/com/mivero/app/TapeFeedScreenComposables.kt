/*
 * Holds the tape feed screen's list-item content as internal composable lambdas whose types match
 * LazyListScope's items(count) and item content parameters. The shimmer item ignores its index, so
 * every loading slot draws the same placeholder card. In the offline banner, clip comes before
 * background so the fill follows the 8dp rounded corners, and padding comes after background so
 * the 10dp inset sits inside the coloured chip.
 */
package com.mivero.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Shimmer placeholder card shown for each loading item. */
internal val tapeFeedShimmerItem: @Composable LazyItemScope.(Int) -> Unit = {
    ShimmerStoryCard()
}

/**
 * Banner shown above last-known stories when the connection fails.
 * Styled like a soft chip using [MutedChipBg].
 */
internal val tapeFeedOfflineBannerItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MutedChipBg)
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Pairs MutedChipText with MutedChipBg so the chip keeps its matched colours; the message
        // is a fixed literal, not a string resource.
        Text(
            text = "Showing last-known stories — check your connection.",
            color = MutedChipText,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
