/*
 * Bundles a TokenProfile with its links and an optional pool address.
 */
package com.mivero.app

data class TokenProfileDetail(
    val profile: TokenProfile,
    val links: List<ProfileLink>,
    val poolAddress: String?
)
