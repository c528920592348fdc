/*
 * Builds a Compose About screen: a Scaffold whose top-bar button and system back both call the
 * caller's onBack, over a LazyColumn of sections spaced 16 dp apart. The fixed sections are
 * file-level composable lambdas passed to item(content = ...), while the links section is built
 * inline from LinkRow entries. Each LinkRow asks openBrowser to open its URL and reports a false
 * result through the showSnackbar callback that AboutScreen passes down.
 */
package com.mivero.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * As a top-level val, this one lambda instance is reused by every AboutScreen call.
 */
private val appBarTitle: @Composable () -> Unit = { Text("About") }

@Composable
private fun backIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

/**
 * The LazyItemScope receiver matches the type item(content = ...) expects, so these vals can be
 * passed to it directly.
 */
private val aboutTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text("About", style = MaterialTheme.typography.headlineSmall, color = TextPrimary)
}

private val aboutVersionItem: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Version")
}

private val aboutLicensesItem: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Licenses")
}

private val aboutEndSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

/** About screen: a top bar with a back button and a list of sections, including legal links. */
@Composable
fun AboutScreen(onBack: () -> Unit, showSnackbar: (String) -> Unit) {
    // Routes the system back gesture to the same callback as the top-bar button, so both paths run
    // one piece of code.
    BackHandler { onBack() }
    // The Scaffold's inner padding goes on the LazyColumn so the list starts below the top bar,
    // and contentPadding adds 16 dp more inside the scroll area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = appBarTitle,
                navigationIcon = { IconButton(onClick = onBack, content = { backIcon() }) },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = InkBg,
                        titleContentColor = TextPrimary
                    )
            )
        },
        containerColor = InkBg
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Items render in this order: title, Version, Licenses, Links, end spacer, with a 16
            // dp gap between each pair.
            item(content = aboutTitleItem)
            item(content = aboutVersionItem)
            item(content = aboutLicensesItem)
            item {
                // The links share one item and their own Column, so the rows stack 8 dp below the
                // header instead of getting the list's 16 dp gaps.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    SectionHeader("Links")
                    Spacer(Modifier.height(8.dp))
                    LinkRow(
                        "Privacy policy",
                        "https://sample-app.example/privacy",
                        showSnackbar
                    )
                    LinkRow("Terms of use", "https://sample-app.example/terms", showSnackbar)
                    LinkRow("X — @SampleApp", "https://x.com/SampleApp", showSnackbar)
                }
            }
            // Adds 8 dp of height after the last 16 dp gap, ahead of the 16 dp bottom content
            // padding.
            item(content = aboutEndSpacerItem)
        }
    }
}

/**
 * Full-width clickable row with a label and an open-in-new icon, which opens url in a browser.
 */
@Composable
fun LinkRow(label: String, url: String, showSnackbar: (String) -> Unit) {
    // Read during composition because the click lambda is not composable and cannot read
    // LocalContext itself.
    val ctx = LocalContext.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Only a false result from openBrowser shows the snackbar; a true result shows
                    // nothing.
                    if (!openBrowser(ctx, url)) showSnackbar("Could not open the link")
                }.padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all leftover width, which pushes the icon to the row's end
        // edge.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = Primary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
        // Null description marks the icon as decorative; the label text already names the row.
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = TextMuted
        )
    }
}
