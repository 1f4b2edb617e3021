/*
 * Stores the connection settings and an auto-update flag in the "settings" preferences DataStore.
 * Code that reads them collects the two flows, which emit again whenever the stored preferences
 * change. Code that writes them calls the suspend functions, and each call is one atomic edit.
 * savePairedHost works out a hostname and hands off to saveConfig, which trims every field before
 * storing it.
 */
package com.pelnonia.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** One preferences file for the whole process. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {

    private val serverUrlKey = stringPreferencesKey("server_url")
    private val authTokenKey = stringPreferencesKey("auth_token")
    private val pcHostnameKey = stringPreferencesKey("pc_hostname")
    private val autoUpdateKey = booleanPreferencesKey("auto_update_enabled")

    // Defaults to true while the key has never been written.
    val autoUpdateEnabled: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[autoUpdateKey] ?: true
    }

    // Keys that are not set read as empty strings, so a config that was never saved comes out with
    // blank fields rather than null.
    val config: Flow<ConnectionConfig> = context.dataStore.data.map { preferences ->
        ConnectionConfig(
            serverUrl = preferences[serverUrlKey] ?: "",
            authToken = preferences[authTokenKey] ?: "",
            pcHostname = preferences[pcHostnameKey] ?: ""
        )
    }

    suspend fun saveConfig(config: ConnectionConfig) {
        context.dataStore.edit { preferences ->
            preferences[serverUrlKey] = config.serverUrl.trim()
            preferences[authTokenKey] = config.authToken.trim()
            preferences[pcHostnameKey] = config.pcHostname.trim()
        }
    }

    suspend fun setAutoUpdateEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[autoUpdateKey] = enabled
        }
    }

    suspend fun savePairedHost(serverUrl: String, token: String) {
        val normalizedUrl = serverUrl.trim()
        // The hostname is whatever precedes the first ':' (the port separator).
        val hostname = normalizedUrl.split(":").firstOrNull()?.trim().orEmpty()
        saveConfig(
            ConnectionConfig(
                serverUrl = normalizedUrl,
                authToken = token.trim(),
                pcHostname = hostname
            )
        )
    }
}
