package com.mivero.app

import java.time.Duration
import java.time.Instant

/** "5m ago" style age of an ISO-8601 instant; "unknown" when it cannot be parsed. */
fun formatRelativeTime(isoString: String): String {
    val then = runCatching { Instant.parse(isoString) }.getOrNull() ?: return "unknown"
    // A time slightly in the future (clock skew) reads as just now.
    val minutes = Duration.between(then, Instant.now()).toMinutes()
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "${minutes}m ago"
        minutes < 24 * 60 -> "${minutes / 60}h ago"
        else -> "${minutes / (24 * 60)}d ago"
    }
}
