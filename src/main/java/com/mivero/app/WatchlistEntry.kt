/*
 * Immutable snapshot of one watched token's market data, stored and restored by the watchlist
 * storage as JSON.
 */
package com.mivero.app

data class WatchlistEntry(
    val tokenAddress: String,
    val symbol: String,
    val name: String?,
    val icon: String?,
    val priceUsd: Double?,
    val priceChange24hPct: Double?,
    val marketCapUsd: Double?,
    val volume24hUsd: Double?,
    val ageHours: Double?,
    val riskLabel: String,
    val updatedAt: String
)
