/*
 * Shows the story behind a token. SourceStoryScreen fetches a TokenProfileDetail for the given
 * mint through ApiClient and keeps loading, error and retry state. It then shows one of three
 * things: a full-screen loader, an error banner with retry, or SourceStoryContent.
 * SourceStoryContent draws the detail as a story card, a list of source links with duplicate URLs
 * removed, an optional button for the original source, and a disclaimer. Every link tap goes back
 * up through onOpenLink, which the screen wires to openBrowser, with a snackbar when that returns
 * false. Retrying only increments retryCount, a key of the LaunchedEffect, which restarts the
 * fetch.
 */
package com.mivero.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourceStoryScreen(
    mint: String,
    onBack: () -> Unit,
    showSnackbar: (String) -> Unit
) {
    val context = LocalContext.current
    // Holds the last fetched detail. The effect never resets it, so a reload keeps showing the
    // previous content until new data arrives.
    var detail by remember { mutableStateOf<TokenProfileDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Serves only as an effect key. Each increment relaunches the fetch even though mint is
    // unchanged.
    var retryCount by remember { mutableStateOf(0) }

    BackHandler(onBack = onBack)

    // A change to mint or retryCount cancels the running block and starts a new one. That
    // cancellation is why the CancellationException rethrow below matters.
    LaunchedEffect(mint, retryCount) {
        loading = true
        errorMessage = null
        // runCatching also catches CancellationException, so onFailure rethrows it to let
        // cancellation propagate. Any other failure becomes the error text, falling back to a
        // fixed message when the exception has none.
        runCatching { ApiClient.getProfileDetail(mint) }
            .onSuccess { detail = it }
            .onFailure { if (it is CancellationException) throw it; errorMessage = it.message ?: "Failed to load story" }
        // Runs after either outcome, so loading is cleared whether the fetch succeeded or failed. A
        // cancelled load rethrows above instead, leaving loading and the error to the load that replaced it.
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = detail?.profile?.sourceTitle ?: "Story",
                        color = TextPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = TextPrimary
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = InkBg,
                    titleContentColor = TextPrimary
                )
            )
        },
        containerColor = InkBg
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding)) {
            // Branch order decides what wins. The loader and error take over only while no detail
            // exists. Once detail is non-null it stays on screen during a retry and even if a
            // later fetch fails, because errorMessage is then never shown.
            when {
                loading && detail == null -> FullScreenLoading("Loading story…")
                errorMessage != null && detail == null -> {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // The retry callback only bumps retryCount. The effect then clears
                        // errorMessage, sets loading, and fetches again.
                        ErrorBanner(errorMessage!!, onRetry = { retryCount++ })
                    }
                }
                detail != null -> {
                    // Keyed on context and showSnackbar, so the same lambda instance is reused
                    // across recompositions and rebuilt only when either key changes.
                    val openLink = remember(context, showSnackbar) {
                        { url: String ->
                            if (!openBrowser(context, url)) {
                                showSnackbar("Source unavailable")
                            }
                        }
                    }
                    SourceStoryContent(
                        detail = detail!!,
                        onOpenLink = openLink
                    )
                }
            }
        }
    }
}

@Composable
fun SourceStoryContent(
    detail: TokenProfileDetail,
    onOpenLink: (String) -> Unit
) {
    val profile = detail.profile
    // Original source first, then the remaining links, one entry per URL
    val sourceLinks = buildList {
        // The blank check keeps a row with an empty URL out of the list. The same test gates the
        // OPEN ORIGINAL button, so both appear or neither does.
        val originalUrl = profile.sourceUrl
        if (!originalUrl.isNullOrBlank()) {
            add(ProfileLink(profile.sourceTitle ?: "Original source", profile.sourceType, originalUrl))
        }
        // distinctBy keeps the first entry for each exact URL string, so the entry built from
        // sourceUrl wins over a duplicate in detail.links. Example: sourceUrl "a" with links
        // ("x","a") and ("y","b") gives the original "a" row, then "y". URLs that differ only in
        // form, such as a trailing slash, both stay.
        addAll(detail.links)
    }.distinctBy { it.url }

    // Each item block below is one lazy item. The whole source list is composed as a single item.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = SurfaceColor),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    SectionHeader("The story")
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SourceTypeChip(profile.sourceType)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = profile.sourceTitle ?: "Untitled source",
                            color = TextMuted,
                            style = MaterialTheme.typography.labelMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // Fallback chain: a null or blank sanitized description falls back to whyNow,
                    // and a blank whyNow falls back to the placeholder. Example: description null
                    // and whyNow "  " shows the placeholder text.
                    val summary = profile.descriptionSanitized.orEmpty().ifBlank {
                        profile.whyNow.ifBlank { "No sanitized story summary available for this token." }
                    }
                    Text(
                        text = summary,
                        color = TextBody,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(12.dp))
                    // The time is formatted relative to now by formatRelativeTime.
                    Text(
                        text = "Updated ${formatRelativeTime(profile.updatedAt)}",
                        color = TextMuted,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        item {
            SectionHeader("Sources")
            Spacer(Modifier.height(8.dp))
            // This list is empty only when sourceUrl is null or blank and detail.links is empty.
            if (sourceLinks.isEmpty()) {
                Text(
                    text = "No source links available for this story.",
                    color = TextMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Modifier order matters here. Clip comes before background and clickable, so
                    // the fill and ripple follow the rounded corners. Padding comes after
                    // clickable, so the whole padded row is the tap target.
                    sourceLinks.forEach { link ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(SurfaceRaised)
                                .border(1.dp, BorderColor, RoundedCornerShape(8.dp))
                                .clickable { onOpenLink(link.url) }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon has no content description because the label text beside it
                            // already names the link.
                            Icon(
                                Icons.AutoMirrored.Filled.OpenInNew,
                                contentDescription = null,
                                tint = Primary,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(10.dp))
                            // Weight gives the text column the remaining width, so long labels and
                            // URLs ellipsize instead of pushing the row wider.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = link.label ?: "Open source",
                                    color = TextPrimary,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodyMedium,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                                Text(
                                    text = link.url,
                                    color = TextMuted,
                                    style = MaterialTheme.typography.labelSmall,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            }
        }

        // The item is added only for a non-blank sourceUrl. It opens the same URL as the first row
        // in the list above.
        profile.sourceUrl?.takeIf { it.isNotBlank() }?.let { sourceUrl ->
            item {
                OutlinedButton(
                    onClick = { onOpenLink(sourceUrl) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text("OPEN ORIGINAL", fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
            }
        }

        // The disclaimer is always the last item, shown whether or not any links exist.
        item {
            Spacer(Modifier.height(8.dp))
            Text(
                text = DISCLAIMER,
                color = TextDim,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        }
    }
}
