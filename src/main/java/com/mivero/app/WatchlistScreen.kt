/*
 * Shows the saved watchlist, or an empty state that points to the Tape tab, and keeps it current
 * from a WatchlistStore. The list in state is replaced only by store.load(), which a listener on
 * the "watchlist" preferences file calls after any write. Those writes come from this screen's
 * delete button, from the refresh pass below, or from token detail drawn over the tab. When the
 * tab is first shown, the refresh pass fetches each saved token's profile and writes fresh figures
 * back through the store, which in turn fires the listener.
 */
package com.mivero.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun WatchlistScreen(
    onOpenToken: (String) -> Unit,
    onGoToTape: () -> Unit,
    onShowSnackbar: (String) -> Unit,
) {
    val context = LocalContext.current
    // Both effects are keyed on the store, so a new context gives a new store and restarts both
    // the listener and the refresh.
    val store = remember(context) { WatchlistStore(context) }
    // Loaded synchronously on first composition so rows show at once; after that, entries change
    // only through the listener.
    var entries by remember { mutableStateOf(store.load()) }

    // Any change to the store reloads the list: this tab's own remove and refresh, and token detail,
    // which is drawn over this tab and may save or unsave.
    DisposableEffect(store) {
        // The listener reacts only to writes to this preferences file name, so WatchlistStore's
        // writes must go to the same file for the list to follow them.
        val prefs = context.getSharedPreferences("watchlist", Context.MODE_PRIVATE)
        // SharedPreferences keeps only a weak reference to its listeners; the onDispose lambda
        // holds this one, which keeps it alive until it is unregistered.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> entries = store.load() }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Runs once per showing of the tab. Each entry is refreshed on its own, so one failing token
    // keeps its stored figures without stopping the others.
    LaunchedEffect(store) {
        // The pass walks a list loaded once at the start, so a token saved during the run is not
        // refreshed until the tab is shown again.
        store.load().forEach { stored ->
            runCatching { ApiClient.getProfileDetail(stored.tokenAddress).profile.toWatchlistEntry() }
                .onSuccess { fresh ->
                    // update() adds unknown addresses, so a token removed while this ran (or an
                    // answer for another address) must not be written back.
                    if (store.isSaved(fresh.tokenAddress)) store.update(fresh)
                }
        }
    }

    // With nothing saved, the refresh pass has nothing to fetch either.
    if (entries.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Your watchlist is empty", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                "Save tokens from their detail to follow them here.",
                color = TextMuted,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            Button(onClick = onGoToTape) { Text("Go to Tape") }
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by token address, so addresses must be unique because LazyColumn
            // rejects duplicate keys; removing one row keeps the other rows' state in place.
            items(entries, key = { it.tokenAddress }) { entry ->
                TokenRow(
                    symbol = entry.symbol,
                    name = entry.name,
                    priceUsd = entry.priceUsd,
                    change24hPct = entry.priceChange24hPct,
                    onClick = { onOpenToken(entry.tokenAddress) },
                ) {
                    RiskChip(entry.riskLabel)
                    IconButton(
                        onClick = {
                            store.remove(entry.tokenAddress)
                            onShowSnackbar("Removed ${entry.symbol} from watchlist")
                        },
                    ) {
                        Icon(Icons.Filled.Delete, contentDescription = "Remove ${entry.symbol}", tint = TextMuted)
                    }
                }
            }
        }
    }
}
