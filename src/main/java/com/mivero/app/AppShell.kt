/*
 * Builds the app's root UI: MiveRoApp owns the wallet, the selected tab and which overlay is open,
 * and draws MainShell with full-screen token, source-story and about screens stacked over it
 * whenever their state is set. MainShell picks a top bar and body screen for the tab inside a
 * Scaffold, with a floating tab bar at the bottom, and turns freshness reports from the Tape
 * screen into a header badge. State flows down as values and changes come back up through
 * callbacks, so a wallet change made in the Me screen or the token detail screen lands in
 * MiveRoApp's single wallet variable and reaches both. Every snackbar goes through one
 * SnackbarHostState that both levels share.
 */
package com.mivero.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun MiveRoApp(walletController: WalletController) {
    MiveRoTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = InkBg) {
            val scope = rememberCoroutineScope()
            val snackbarHostState = remember { SnackbarHostState() }
            // The wallet is read once through walletController.load() on first composition; plain
            // remember is not saved, so after the activity is recreated load() runs again, while
            // the tab and overlay keys below survive through rememberSaveable.
            var wallet by remember { mutableStateOf(walletController.load()) }
            var selectedTab by rememberSaveable { mutableStateOf(MainTab.Tape) }
            // A null address means no token overlay is open; any non-null value opens
            // TokenDetailScreen for that address.
            var openTokenAddress by rememberSaveable { mutableStateOf<String?>(null) }
            var openSourceStoryMint by rememberSaveable { mutableStateOf<String?>(null) }
            var showAbout by rememberSaveable { mutableStateOf(false) }

            // Launching in the remembered scope lets plain click callbacks show a message;
            // showSnackbar suspends until the snackbar is dismissed, so a second call waits behind
            // the first.
            fun showSnackbar(message: String) {
                scope.launch { snackbarHostState.showSnackbar(message) }
            }

            // Box draws its children in order, so each overlay below covers MainShell and any
            // overlay declared before it.
            Box(modifier = Modifier.fillMaxSize()) {
                MainShell(
                    selectedTab = selectedTab,
                    onSelectTab = { selectedTab = it },
                    wallet = wallet,
                    walletController = walletController,
                    onWalletChanged = { wallet = it },
                    onOpenToken = { openTokenAddress = it },
                    onOpenAbout = { showAbout = true },
                    snackbarHostState = snackbarHostState,
                )
                // Token detail can open a source story without closing itself; the story is drawn
                // above it, and its back button only clears openSourceStoryMint, so the token
                // screen shows again underneath.
                openTokenAddress?.let { address ->
                    TokenDetailScreen(
                        tokenAddress = address,
                        wallet = wallet,
                        walletController = walletController,
                        onWalletChanged = { wallet = it },
                        onBack = { openTokenAddress = null },
                        onOpenSourceStory = { openSourceStoryMint = it },
                        onShowSnackbar = { showSnackbar(it) },
                    )
                }
                openSourceStoryMint?.let { mint ->
                    SourceStoryScreen(
                        mint = mint,
                        onBack = { openSourceStoryMint = null },
                        showSnackbar = { showSnackbar(it) },
                    )
                }
                // About is declared last, so it covers both other overlays if they happen to be
                // open at the same time.
                if (showAbout) {
                    AboutScreen(
                        onBack = { showAbout = false },
                        showSnackbar = { showSnackbar(it) },
                    )
                }
                // MainShell's snackbar host lies under the overlays, so an open overlay gets one on top.
                if (openTokenAddress != null || openSourceStoryMint != null || showAbout) {
                    SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
                }
            }
        }
    }
}

@Composable
fun MainShell(
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit,
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    onOpenToken: (String) -> Unit,
    onOpenAbout: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    // These hold the last values TapeFeedScreen reported. Because they live in MainShell and not
    // in the Tape screen, the header keeps them across switches to other tabs.
    var freshnessIsFresh by remember { mutableStateOf(false) }
    var freshnessMessage by remember { mutableStateOf<String?>(null) }
    // Worked cases: (false, null) shows no badge, (false, "some message") shows the stale pill,
    // and (true, anything) shows the live badge.
    val showStalePill = !freshnessIsFresh && freshnessMessage != null
    // This scope belongs to MainShell, but it posts to the same snackbarHostState that MiveRoApp
    // uses, so messages from both levels share one queue.
    val scope = rememberCoroutineScope()

    fun showSnackbar(message: String) {
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    Scaffold(
        topBar = {
            when (selectedTab) {
                MainTab.Tape -> TapeHeader(
                    fresh = freshnessIsFresh,
                    stale = showStalePill,
                )
                MainTab.Search -> SimpleTabTopBar("Search")
                MainTab.Watchlist -> SimpleTabTopBar("Watchlist")
                MainTab.Me -> SimpleTabTopBar("Me")
            }
        },
        bottomBar = { FloatingTabBar(selectedTab, onSelectTab) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = InkBg,
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            // Only the selected tab's screen is in the composition, so switching tabs drops the
            // remembered state inside the screen that was left.
            when (selectedTab) {
                MainTab.Tape -> TapeFeedScreen(
                    onOpenToken = onOpenToken,
                    onShowSnackbar = { showSnackbar(it) },
                    onFreshnessChanged = { fresh, message ->
                        freshnessIsFresh = fresh
                        freshnessMessage = message
                    },
                )
                MainTab.Search -> SearchScreen(onOpenToken = onOpenToken)
                MainTab.Watchlist -> WatchlistScreen(
                    onOpenToken = onOpenToken,
                    onGoToTape = { onSelectTab(MainTab.Tape) },
                    onShowSnackbar = { showSnackbar(it) },
                )
                MainTab.Me -> MeScreen(
                    wallet = wallet,
                    walletController = walletController,
                    onWalletChanged = onWalletChanged,
                    onOpenAbout = onOpenAbout,
                    showSnackbar = { showSnackbar(it) },
                )
            }
        }
    }
}

@Composable
fun TapeHeader(fresh: Boolean, stale: Boolean) {
    // statusBarsPadding comes before the inner padding, so the text sits below the status bar
    // while the InkBg background still fills the area behind it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(InkBg)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Story Tape", color = TextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("The story behind today's moves", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
            }
            when {
                fresh -> LiveBadge()
                stale -> StalePill()
            }
        }
    }
}

@Composable
fun SimpleTabTopBar(title: String) {
    TopAppBar(
        title = { Text(title, color = TextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = InkBg,
            titleContentColor = TextPrimary,
        ),
    )
}

@Composable
fun FloatingTabBar(selectedTab: MainTab, onSelectTab: (MainTab) -> Unit) {
    // Modifier order matters here: navigationBarsPadding and the outer padding come before clip,
    // so the rounded card floats above the system bar with a margin, and the border is drawn on
    // that same clipped shape. The zero windowInsets stop the bar from adding the inset a second
    // time inside the card.
    NavigationBar(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, BorderColor, RoundedCornerShape(16.dp)),
        containerColor = TabBarBg,
        tonalElevation = 0.dp,
        windowInsets = WindowInsets(0, 0, 0, 0),
    ) {
        // One item per MainTab entry, in the order the entries are declared.
        MainTab.entries.forEach { tab ->
            val selected = selectedTab == tab
            NavigationBarItem(
                selected = selected,
                onClick = { onSelectTab(tab) },
                icon = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // This 4 by 14 dp mark above the icon shows the selected tab. It stays in
                        // the layout as transparent when the tab is unselected, so the icons don't
                        // shift when the selection changes.
                        Box(
                            modifier = Modifier
                                .size(width = 4.dp, height = 14.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(if (selected) Primary else Color.Transparent),
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // The tab label doubles as the icon's content description for
                        // accessibility services.
                        Icon(imageVector = tab.icon, contentDescription = tab.label, modifier = Modifier.size(24.dp))
                    }
                },
                label = {
                    Text(
                        tab.label,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Primary,
                    selectedTextColor = Primary,
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = TextMuted,
                    unselectedTextColor = TextMuted,
                ),
            )
        }
    }
}
