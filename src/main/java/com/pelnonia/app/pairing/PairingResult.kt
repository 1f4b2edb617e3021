/*
 * Pairing outcome: serverUrl and token on success, otherwise an error message.
 */
package com.pelnonia.app.pairing

data class PairingResult(
    val ok: Boolean,
    val serverUrl: String? = null,
    val token: String? = null,
    val error: String? = null,
)
