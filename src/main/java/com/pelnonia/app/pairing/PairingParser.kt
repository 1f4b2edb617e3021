package com.pelnonia.app.pairing

import android.net.Uri
import org.json.JSONObject

object PairingParser {

    fun parse(raw: String): PairingRequest? {
        val value = raw.trim()
        return when {
            value.startsWith("pelnonia://") -> parseUri(Uri.parse(value))
            value.startsWith("{") -> parseJson(value)
            else -> null
        }
    }

    private fun parseUri(uri: Uri): PairingRequest? {
        val host = uri.getQueryParameter("host")?.trim().orEmpty()
        if (host.isBlank()) return null
        return when (uri.host) {
            "pair" -> PairingRequest(host = host, code = uri.getQueryParameter("code")?.trim())
            "connect" -> PairingRequest(host = host, token = uri.getQueryParameter("token")?.trim())
            else -> null
        }
    }

    private fun parseJson(json: String): PairingRequest? {
        return try {
            val obj = JSONObject(json)
            // serverUrl is accepted when host is blank; blank code or token become null so resolve
            // treats them as absent.
            val host = obj.optString("host").ifBlank { obj.optString("serverUrl") }
            if (host.isBlank()) return null
            PairingRequest(
                host = host,
                code = obj.optString("code").takeIf { it.isNotBlank() },
                token = obj.optString("token").takeIf { it.isNotBlank() },
            )
        } catch (_: Exception) {
            null
        }
    }
}
