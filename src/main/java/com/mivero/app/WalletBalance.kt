/*
 * Immutable pair of SOL and token balances, both as doubles.
 */
package com.mivero.app

data class WalletBalance(val sol: Double, val tokenBalance: Double)
