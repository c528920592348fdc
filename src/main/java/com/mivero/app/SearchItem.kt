/*
 * Token search result in which only the address and symbol are required, while the name, icon,
 * market figures and source details may be null.
 */
package com.mivero.app

data class SearchItem(
    val tokenAddress: String,
    val symbol: String,
    val name: String?,
    val icon: String?,
    val priceUsd: Double?,
    val priceChange24hPct: Double?,
    val marketCapUsd: Double?,
    val volume24hUsd: Double?,
    val sourceType: String?,
    val sourceUrl: String?
)
