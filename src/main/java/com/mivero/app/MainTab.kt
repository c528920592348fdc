package com.mivero.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ViewStream
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order is the tab bar's order.
 */
enum class MainTab(val icon: ImageVector, val label: String) {
    Tape(Icons.Filled.ViewStream, "Tape"),
    Search(Icons.Filled.Search, "Search"),
    Watchlist(Icons.Filled.Bookmark, "Watchlist"),
    Me(Icons.Filled.AccountBalanceWallet, "Me"),
}
