/*
 * Immutable snapshot of the wallet; the defaults describe a disconnected wallet with no error.
 */
package com.mivero.app

data class WalletState(
  val publicKey: String = "",
  val accountLabel: String? = null,
  val connected: Boolean = false,
  val connecting: Boolean = false,
  val signedAt: Long? = null,
  val error: String? = null
)
