/*
 * Renders one lazy-list row by looking up the profile at the given index and showing it as a
 * StoryCard that reports the profile's tokenAddress when clicked.
 */
package com.mivero.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TapeFeedItemContent(
    private val items: List<TokenProfile>,
    private val onOpenToken: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val profile = items[index]
        StoryCard(profile, { onOpenToken(profile.tokenAddress) })
    }
}
