/*
 * Records a submitted trade's signature, trade type and amount, with an expected output that may
 * be null.
 */
package com.mivero.app

data class SubmittedTrade(
    val signature: String,
    val expectedOutput: Double?,
    val tradeType: String,
    val amount: Double
)
