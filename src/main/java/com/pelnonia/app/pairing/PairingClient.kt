/*
 * Turns a pairing request into a server URL and token: resolve either accepts a supplied token as
 * is or hands a code to exchangeCode, which POSTs it as JSON to the PC's /pair/exchange endpoint
 * and parses the JSON reply. Every failure, including network and parse errors, comes back as a
 * PairingResult with ok false rather than an exception.
 */
package com.pelnonia.app.pairing

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object PairingClient {

    fun exchangeCode(host: String, code: String): PairingResult {
        return try {
            val base = normalizeHost(host)
            // An https host keeps its scheme, so the code and the token travel over TLS.
            val scheme = if (host.trim().startsWith("https://")) "https" else "http"
            val url = URL("$scheme://$base/pair/exchange")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000

            conn.outputStream.use { os ->
                val body = JSONObject().put("code", code.trim()).toString()
                os.write(body.toByteArray(Charsets.UTF_8))
            }

            // Non-2xx replies are read from the error stream so the server's JSON error text still
            // arrives; a null stream gives an empty string, which JSONObject rejects, ending in
            // the catch below.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            conn.disconnect()
            val json = JSONObject(text)

            // optString returns an empty string, not null, when serverUrl or token is missing from
            // the reply.
            if (json.optBoolean("ok", false)) {
                PairingResult(
                    ok = true,
                    serverUrl = json.optString("serverUrl"),
                    token = json.optString("token"),
                )
            } else {
                PairingResult(ok = false, error = json.optString("error", "Pairing failed"))
            }
        } catch (e: Exception) {
            PairingResult(ok = false, error = e.message ?: "Could not reach PC")
        }
    }

    /**
     * A non-blank token wins and is returned with the raw host and no network call; only otherwise
     * is a code exchanged.
     */
    fun resolve(request: PairingRequest): PairingResult {
        request.token?.trim()?.takeIf { it.isNotBlank() }?.let {
            return PairingResult(ok = true, serverUrl = request.host, token = it)
        }
        request.code?.trim()?.takeIf { it.isNotBlank() }?.let {
            return exchangeCode(request.host, it)
        }
        return PairingResult(ok = false, error = "Invalid pairing data")
    }

    private fun normalizeHost(host: String): String {
        return host.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .removeSuffix("/")
    }
}
