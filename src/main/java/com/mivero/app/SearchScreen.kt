package com.mivero.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(onOpenToken: (String) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<List<SearchItem>>(emptyList()) }
    // The query the shown results answer; null until a search has finished.
    var searchedQuery by remember { mutableStateOf<String?>(null) }
    var searching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on query: each keystroke cancels the pending effect, so only a query left alone for
    // 300 ms reaches the backend.
    LaunchedEffect(query) {
        error = null
        if (query.isBlank()) {
            results = emptyList()
            searchedQuery = null
            return@LaunchedEffect
        }
        delay(300)
        val trimmed = query.trim()
        searching = true
        try {
            results = ApiClient.search(trimmed)
            searchedQuery = trimmed
        } catch (e: CancellationException) {
            // A newer query took over; it must not be reported as a failed search.
            throw e
        } catch (e: Exception) {
            results = emptyList()
            searchedQuery = null
            error = e.message ?: "unknown error"
        } finally {
            searching = false
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text("Search symbol, name or address", color = TextMuted) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = TextMuted) },
            singleLine = true,
        )
        if (searching) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Primary, trackColor = SurfaceRaised)
        }
        when {
            error != null -> Text(
                "Search failed: $error",
                color = Risk,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(16.dp),
            )
            searchedQuery != null && results.isEmpty() -> Text(
                "No tokens match \"$searchedQuery\"",
                color = TextMuted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(16.dp),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(results, key = { it.tokenAddress }) { item ->
                    TokenRow(
                        symbol = item.symbol,
                        name = item.name,
                        priceUsd = item.priceUsd,
                        change24hPct = item.priceChange24hPct,
                        onClick = { onOpenToken(item.tokenAddress) },
                    ) {
                        SourceTypeChip(item.sourceType)
                    }
                }
            }
        }
    }
}

/**
 * A token's symbol, name, price and 24h change; shared by the Search and Watchlist tabs, which
 * differ only in what follows the figures.
 */
@Composable
internal fun TokenRow(
    symbol: String,
    name: String?,
    priceUsd: Double?,
    change24hPct: Double?,
    onClick: () -> Unit,
    trailing: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceColor)
            .border(1.dp, BorderColor, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight leaves the figures and chip their width, so a long name ellipsizes.
        Column(modifier = Modifier.weight(1f)) {
            Text(symbol, color = TextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (name != null) {
                Text(name, color = TextMuted, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(formatPrice(priceUsd), color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(2.dp))
            Text(formatPercent(change24hPct), color = changeColor(change24hPct), style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.width(8.dp))
        trailing()
    }
}
