/*
 * Holds a swap quote's mint pair, amounts, price impact and route steps, and derives a short
 * display label from those steps.
 */
package com.mivero.app

data class QuoteData(
    val type: String,
    val inputMint: String,
    val outputMint: String,
    val inputAmount: Double,
    val outputAmount: Double,
    val priceImpactPct: Double,
    val routePlan: List<RouteStep>
) {
    val routeLabel: String
        get() {
            // Unlabelled steps are dropped and repeats are merged, so the steps A, B and A give "A
            // + B"; with no labels at all a fixed fallback name is used.
            val labels = routePlan.mapNotNull { it.label }.distinct()
            // Only the first non-null bps is shown, and toInt truncates it, so 30.7 gives "A + B ·
            // 30 bps".
            val bps = routePlan.firstNotNullOfOrNull { it.bps }
            val base = if (labels.isNotEmpty()) labels.joinToString(" + ") else "Jupiter"
            return if (bps != null) "$base · ${bps.toInt()} bps" else base
        }
}
