/*
 * Immutable connection settings with three string fields, each defaulting to empty.
 */
package com.pelnonia.app.data

data class ConnectionConfig(
    val serverUrl: String = "",
    val authToken: String = "",
    val pcHostname: String = ""
)
