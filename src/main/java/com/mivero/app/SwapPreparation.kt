/*
 * Holds a swap's transaction string; every other field may be null.
 */
package com.mivero.app

data class SwapPreparation(
    val transaction: String,
    val recentBlockhash: String?,
    val inputAmount: Double?,
    val expectedOutput: Double?,
    val inputMint: String?,
    val outputMint: String?
)
