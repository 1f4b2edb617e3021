package com.pelnonia.app.network

import java.util.Locale

/** Plain-language text for the errors that the socket gives. */
object ConnectionErrors {

    fun friendlyMessage(errorMessage: String?, needsTailscale: Boolean, tailscaleVpnActive: Boolean): String? {
        val raw = errorMessage?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: return null
        val unreachable = listOf("refused", "poll error", "websocket error", "unreachable", "no route", "unable to resolve")
            .any { it in raw }
        val timedOut = "timeout" in raw || "timed out" in raw
        return when {
            needsTailscale && !tailscaleVpnActive && (unreachable || timedOut) ->
                "Can't reach your PC: Tailscale VPN is off. Turn on Tailscale and try again."
            "unauthorized" in raw || "token" in raw || "401" in raw ->
                "Your PC refused this phone. Scan the pairing QR code again."
            timedOut -> "Your PC took too long to answer. Check that it is on and reachable."
            unreachable -> "Can't reach the bridge on your PC. Run scripts\\start-all.bat there and try again."
            else -> null
        }
    }
}
