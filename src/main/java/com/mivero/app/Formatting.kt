package com.mivero.app

import androidx.compose.ui.graphics.Color
import java.util.Locale
import kotlin.math.abs

private const val MISSING = "—"

/** Sub-dollar prices keep more digits, so small-cap tokens do not all read as $0.00. */
fun formatPrice(value: Double?): String = when {
    value == null -> MISSING
    abs(value) >= 1 -> String.format(Locale.US, "$%,.2f", value)
    else -> "$" + String.format(Locale.US, "%.6f", value).trimEnd('0').trimEnd('.')
}

fun formatPercent(value: Double?): String =
    if (value == null) MISSING else String.format(Locale.US, "%+.1f%%", value)

fun formatUsdCompact(value: Double?): String = when {
    value == null -> MISSING
    abs(value) >= 1e9 -> String.format(Locale.US, "$%.1fB", value / 1e9)
    abs(value) >= 1e6 -> String.format(Locale.US, "$%.1fM", value / 1e6)
    abs(value) >= 1e3 -> String.format(Locale.US, "$%.0fK", value / 1e3)
    else -> String.format(Locale.US, "$%.0f", value)
}

fun formatAge(hours: Double?): String = when {
    hours == null -> MISSING
    hours < 1 -> "${(hours * 60).toInt()}m"
    hours < 48 -> "${hours.toInt()}h"
    else -> "${(hours / 24).toInt()}d"
}

fun changeColor(value: Double?): Color = when {
    value == null -> TextMuted
    value >= 0 -> Live
    else -> Risk
}
