/*
 * Immutable value describing one token: identity, source text and market figures, compared field
 * by field as a data class.
 */
package com.mivero.app

/**
 * Six string fields are required; every other field may be null.
 */
data class TokenProfile(
    val tokenAddress: String,
    val symbol: String,
    val name: String?,
    val icon: String?,
    val header: String?,
    val whyNow: String,
    val sourceType: String,
    val sourceTitle: String?,
    val sourceUrl: String?,
    val descriptionSanitized: String?,
    val priceUsd: Double?,
    val priceChange24hPct: Double?,
    val marketCapUsd: Double?,
    val liquidityUsd: Double?,
    val volume24hUsd: Double?,
    val ageHours: Double?,
    val drawdown24hPct: Double?,
    val riskLabel: String,
    val updatedAt: String
)
