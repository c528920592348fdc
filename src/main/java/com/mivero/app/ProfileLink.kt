package com.mivero.app

/**
 * A story source; label and type may be missing, the url never is.
 */
data class ProfileLink(
    val label: String?,
    val type: String?,
    val url: String,
)
