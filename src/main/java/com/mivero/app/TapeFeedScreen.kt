package com.mivero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

private const val REFRESH_INTERVAL_MS = 60_000L

// onShowSnackbar is part of AppShell's call but unused: the offline banner, the error banner and
// the header's stale pill already report every failure, and a snackbar per failed refresh would nag.
@Composable
fun TapeFeedScreen(
    onOpenToken: (String) -> Unit,
    onShowSnackbar: (String) -> Unit,
    onFreshnessChanged: (fresh: Boolean, message: String?) -> Unit,
) {
    // null until the first successful load; a failed refresh keeps the last-known list.
    var profiles by remember { mutableStateOf<List<TokenProfile>?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var retryCount by remember { mutableStateOf(0) }

    // Keyed on retryCount so Retry restarts the loop at once; the loop ends when the tab leaves
    // composition.
    LaunchedEffect(retryCount) {
        while (true) {
            try {
                val response = ApiClient.getProfiles()
                profiles = response.items
                errorMessage = null
                onFreshnessChanged(!response.stale, "Updated ${formatRelativeTime(response.updatedAt)}")
            } catch (e: CancellationException) {
                // Leaving the tab is not a failure: the header keeps its last freshness.
                throw e
            } catch (e: Exception) {
                errorMessage = e.message ?: "Failed to load stories"
                onFreshnessChanged(false, errorMessage)
            }
            delay(REFRESH_INTERVAL_MS)
        }
    }

    val current = profiles
    when {
        current == null && errorMessage != null -> Column(modifier = Modifier.padding(16.dp)) {
            // Clearing the message shows the shimmer again while the retry loads.
            ErrorBanner(errorMessage!!, onRetry = {
                errorMessage = null
                retryCount++
            })
        }
        current?.isEmpty() == true -> Text(
            "No stories right now",
            color = TextMuted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(16.dp),
        )
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (current == null) {
                items(count = 4, itemContent = tapeFeedShimmerItem)
            } else {
                if (errorMessage != null) item(content = tapeFeedOfflineBannerItem)
                // tokenAddress is never null, so the key adapter's !! cannot fail.
                val itemKey = TapeFeedItemKey({ (it as TokenProfile).tokenAddress }, current)
                val content = TapeFeedItemContent(current, onOpenToken)
                items(
                    count = current.size,
                    key = { itemKey(it)!! },
                    contentType = TapeFeedItemContentType(TapeFeedDefaultContentType, current),
                    itemContent = { index -> content(this, index) },
                )
            }
        }
    }
}
