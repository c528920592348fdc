package com.mivero.app

/**
 * Copies fields one-to-one; the entry does not follow later profile changes unless passed to
 * WatchlistStore.update.
 */
fun TokenProfile.toWatchlistEntry(): WatchlistEntry =
    WatchlistEntry(
        tokenAddress = tokenAddress,
        symbol = symbol,
        name = name,
        icon = icon,
        priceUsd = priceUsd,
        priceChange24hPct = priceChange24hPct,
        marketCapUsd = marketCapUsd,
        volume24hUsd = volume24hUsd,
        ageHours = ageHours,
        riskLabel = riskLabel,
        updatedAt = updatedAt
    )
