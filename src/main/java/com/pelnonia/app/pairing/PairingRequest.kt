/*
 * Holds a server host plus an optional pairing code or token.
 */
package com.pelnonia.app.pairing

data class PairingRequest(
    val host: String,
    val code: String? = null,
    val token: String? = null,
)
