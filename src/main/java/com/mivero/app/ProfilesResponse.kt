/*
 * Wraps token profiles with their update time string and a staleness flag.
 */
package com.mivero.app

data class ProfilesResponse(
    val items: List<TokenProfile>,
    val updatedAt: String,
    val stale: Boolean,
)
