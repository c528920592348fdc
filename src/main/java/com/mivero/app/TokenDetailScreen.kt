package com.mivero.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TokenDetailScreen(
    tokenAddress: String,
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    onBack: () -> Unit,
    onOpenSourceStory: (String) -> Unit,
    onShowSnackbar: (String) -> Unit,
) {
    val context = LocalContext.current
    val store = remember(context) { WatchlistStore(context) }
    var detail by remember { mutableStateOf<TokenProfileDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var retryCount by remember { mutableStateOf(0) }
    // Read once from the store; after that toggle's result keeps it current.
    var saved by remember(tokenAddress) { mutableStateOf(store.isSaved(tokenAddress)) }

    BackHandler(onBack = onBack)

    // Keyed on retryCount too, so the error banner's Retry reruns the fetch.
    LaunchedEffect(tokenAddress, retryCount) {
        loading = true
        errorMessage = null
        runCatching { ApiClient.getProfileDetail(tokenAddress) }
            .onSuccess { detail = it }
            .onFailure { if (it is CancellationException) throw it; errorMessage = it.message ?: "Failed to load token" }
        loading = false
    }

    // A local val, so the branches below can smart-cast it.
    val current = detail
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = current?.profile?.symbol.orEmpty(),
                        color = TextPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                navigationIcon = { IconButton(onClick = onBack, content = tokenDetailBackIcon) },
                actions = {
                    // Saving needs the loaded profile, so the action appears only after the load.
                    current?.let { loaded ->
                        IconButton(onClick = {
                            saved = store.toggle(loaded.profile).first
                            onShowSnackbar(if (saved) "Saved to watchlist" else "Removed from watchlist")
                        }) {
                            Icon(
                                if (saved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                                contentDescription = if (saved) "Remove from watchlist" else "Save to watchlist",
                                tint = if (saved) Primary else TextPrimary,
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = InkBg,
                    titleContentColor = TextPrimary,
                ),
            )
        },
        containerColor = InkBg,
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding)) {
            when {
                // A loaded token stays on screen during a later reload.
                current != null -> TokenDetailContent(
                    detail = current,
                    onViewStory = { onOpenSourceStory(tokenAddress) },
                    onViewOnExplorer = {
                        if (!openBrowser(context, "https://solscan.io/token/$tokenAddress")) {
                            onShowSnackbar("Could not open the link")
                        }
                    },
                ) {
                    TokenTradePanel(
                        tokenAddress = tokenAddress,
                        symbol = current.profile.symbol,
                        wallet = wallet,
                        walletController = walletController,
                        onWalletChanged = onWalletChanged,
                        onShowSnackbar = onShowSnackbar,
                    )
                }
                loading -> FullScreenLoading("Loading token…")
                else -> Column(modifier = Modifier.padding(16.dp)) {
                    ErrorBanner(errorMessage ?: "Failed to load token", onRetry = { retryCount++ })
                }
            }
        }
    }
}

/** The trade panel is a slot, so the wallet parameters do not pass through this list. */
@Composable
fun TokenDetailContent(
    detail: TokenProfileDetail,
    onViewStory: () -> Unit,
    onViewOnExplorer: () -> Unit,
    tradePanel: @Composable () -> Unit,
) {
    val profile = detail.profile
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Column {
                Text(profile.symbol, color = TextPrimary, style = MaterialTheme.typography.headlineMedium)
                profile.name?.let { Text(it, color = TextMuted, style = MaterialTheme.typography.bodyMedium) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(formatPrice(profile.priceUsd), color = TextPrimary, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) pushes the risk chip to the row's end.
                    Text(
                        "${formatPercent(profile.priceChange24hPct)} 24h",
                        color = changeColor(profile.priceChange24hPct),
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.weight(1f),
                    )
                    RiskChip(profile.riskLabel)
                }
            }
        }
        item {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = SurfaceColor),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FigureRow("Market cap", formatUsdCompact(profile.marketCapUsd))
                    FigureRow("Liquidity", formatUsdCompact(profile.liquidityUsd))
                    FigureRow("Volume 24h", formatUsdCompact(profile.volume24hUsd))
                    FigureRow("Age", formatAge(profile.ageHours))
                    FigureRow("Drawdown 24h", formatPercent(profile.drawdown24hPct))
                    detail.poolAddress?.let { FigureRow("Pool address", it) }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader("Why now")
                SourceTypeChip(profile.sourceType)
                Text(profile.whyNow, color = TextBody, style = MaterialTheme.typography.bodyMedium)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = onViewStory,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    content = tokenDetailViewStoryButton,
                )
                OutlinedButton(
                    onClick = onViewOnExplorer,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    content = tokenDetailViewOnExplorerButton,
                )
            }
        }
        item { tradePanel() }
    }
}

@Composable
private fun FigureRow(label: String, value: String) {
    // The value is measured last (weight) and may shrink, so a long pool address ellipsizes
    // instead of pushing the label out.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = TextMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            color = TextPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}
