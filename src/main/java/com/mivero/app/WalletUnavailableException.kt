/*
 * Thrown by signAndSendTransaction when no compatible wallet app is found.
 */
package com.mivero.app

class WalletUnavailableException(message: String) : Exception(message)
