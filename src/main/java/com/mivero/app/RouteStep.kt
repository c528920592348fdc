/*
 * One leg of a quote route: its percent share plus an optional label, bps and USD value.
 */
package com.mivero.app

data class RouteStep(
    val percent: Double,
    val label: String?,
    val bps: Double?,
    val usdValue: Double?
)
