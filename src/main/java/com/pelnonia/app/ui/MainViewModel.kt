/*
 * Holds the main screen's state and turns user actions into calls on the bridge connection,
 * pairing, Tailscale and update helpers. Settings flows become StateFlows while the UI subscribes.
 * Connection, cursor and update state come straight from shared singletons, while pairing and
 * command messages are kept here. QR and code pairing run the network exchange on the IO
 * dispatcher and, on success, pass the server URL and token to connect, which saves them and
 * starts the foreground service. A default-network callback keeps the Tailscale flags current; it
 * is registered in init and unregistered in onCleared.
 */
package com.pelnonia.app.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnonia.app.BridgeConnectionManager
import com.pelnonia.app.data.ConnectionConfig
import com.pelnonia.app.data.SettingsRepository
import com.pelnonia.app.pairing.PairingClient
import com.pelnonia.app.pairing.PairingParser
import com.pelnonia.app.service.BridgeForegroundService
import com.pelnonia.app.tailscale.TailscaleHelper
import com.pelnonia.app.update.InstallResult
import com.pelnonia.app.update.UpdateController
import com.pelnonia.app.update.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsRepository(application)
    private val appContext = application.applicationContext

    /**
     * WhileSubscribed(5000) keeps the settings flow running for five seconds after the last
     * subscriber leaves, so a quick resubscribe does not restart it. Until the first stored value
     * arrives, reads return the default ConnectionConfig(), and quickReconnect sees that default
     * too.
     */
    val config = settings.config.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ConnectionConfig())
    /**
     * Reads true until the stored preference has been emitted.
     */
    val autoUpdateEnabled = settings.autoUpdateEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    val connectionStatus = BridgeConnectionManager.connectionStatus
    val cursorState = BridgeConnectionManager.cursorState
    val errorMessage = BridgeConnectionManager.errorMessage

    /**
     * Written from two places: the collector in init copies every
     * BridgeConnectionManager.commandMessage value into it, and the command callbacks below
     * overwrite it. Whichever writes last is what the UI shows.
     */
    private val _commandMessage = MutableStateFlow<String?>(null)
    val commandMessage = _commandMessage.asStateFlow()
    private val _pairingMessage = MutableStateFlow<String?>(null)
    val pairingMessage = _pairingMessage.asStateFlow()
    private val _isPairing = MutableStateFlow(false)
    val isPairing = _isPairing.asStateFlow()
    val updateState = UpdateController.state
    /**
     * Seeded synchronously at construction, then updated only by refreshTailscaleState.
     */
    private val _tailscaleVpnActive = MutableStateFlow(TailscaleHelper.isVpnActive(appContext))
    val tailscaleVpnActive = _tailscaleVpnActive.asStateFlow()
    private val _tailscaleInstalled = MutableStateFlow(TailscaleHelper.isInstalled(appContext))
    val tailscaleInstalled = _tailscaleInstalled.asStateFlow()
    /**
     * Every network event re-reads both Tailscale flags. MutableStateFlow.value may be set from
     * any thread, so the callback thread does not matter here.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refreshTailscaleState()
        override fun onLost(network: Network) = refreshTailscaleState()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = refreshTailscaleState()
    }

    init {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Must stay paired with the unregister call in onCleared; otherwise the system keeps a
        // reference to this ViewModel after it is cleared.
        cm.registerDefaultNetworkCallback(networkCallback)

        // This collection runs until viewModelScope is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            BridgeConnectionManager.commandMessage.collect { message -> _commandMessage.value = message }
        }
        // Forced check each time the ViewModel is created, marked as not user-initiated.
        UpdateController.checkForUpdates(appContext, force = true, manual = false)
    }

    override fun onCleared() {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // unregisterNetworkCallback throws if the callback is not registered; runCatching swallows
        // that so super.onCleared still runs.
        runCatching { cm.unregisterNetworkCallback(networkCallback) }
        super.onCleared()
    }

    private fun refreshTailscaleState() {
        _tailscaleVpnActive.value = TailscaleHelper.isVpnActive(appContext)
        _tailscaleInstalled.value = TailscaleHelper.isInstalled(appContext)
    }

    fun setAutoUpdateEnabled(enabled: Boolean) {
        viewModelScope.launch { settings.setAutoUpdateEnabled(enabled) }
    }

    fun checkForUpdates(force: Boolean = false, manual: Boolean = false) {
        UpdateController.checkForUpdates(appContext, force, manual)
    }

    fun downloadUpdate(info: UpdateInfo? = null) {
        UpdateController.downloadUpdate(appContext, info)
    }

    fun installPendingUpdate(): InstallResult? = UpdateController.installPendingUpdate(appContext)

    fun dismissUpdate() {
        UpdateController.dismissUpdate()
    }

    /**
     * Both fields are trimmed first, so "  " counts as blank. The save is launched asynchronously
     * and the service starts at once, so the service does not wait for the settings write.
     */
    fun connect(serverUrl: String, authToken: String, fromReconnect: Boolean = false) {
        val url = serverUrl.trim()
        val token = authToken.trim()
        if (url.isBlank() || token.isBlank()) {
            _pairingMessage.value = "Server URL and token are required"
            return
        }
        // A reconnect skips the Tailscale check and only clears any stale pairing message. A fresh
        // connect stops with the helper's message whenever statusMessage returns one.
        if (!fromReconnect) {
            val tsError = TailscaleHelper.statusMessage(appContext, url)
            if (tsError != null) {
                _pairingMessage.value = tsError
                return
            }
        } else {
            _pairingMessage.value = null
        }
        viewModelScope.launch { settings.savePairedHost(url, token) }
        BridgeForegroundService.start(appContext, url, token)
    }

    /**
     * Reuses the saved URL and token as fromReconnect, so no Tailscale check is made. A blank
     * value in either one asks the user to pair first.
     */
    fun quickReconnect() {
        val cfg = config.value
        if (cfg.serverUrl.isNotBlank() && cfg.authToken.isNotBlank()) {
            connect(cfg.serverUrl, cfg.authToken, fromReconnect = true)
        } else {
            _pairingMessage.value = "Pair once with QR code first"
        }
    }

    /**
     * Refreshes the flags, then opens the Tailscale app if it is not installed. It also opens the
     * app when requestConnect returns false.
     */
    fun enableTailscale() {
        refreshTailscaleState()
        if (!TailscaleHelper.isInstalled(appContext)) {
            TailscaleHelper.openTailscaleApp(appContext)
            return
        }
        if (!TailscaleHelper.requestConnect(appContext)) {
            TailscaleHelper.openTailscaleApp(appContext)
        }
    }

    fun pairFromScan(raw: String) {
        viewModelScope.launch { pairInternal(raw) }
    }

    fun pairWithCode(host: String, code: String) {
        // A blank host falls back to the saved PC hostname on port 3847, e.g. "desk" gives
        // "desk:3847", and stays blank when no hostname is saved.
        val pairHost = host.trim().ifBlank { config.value.pcHostname.ifBlank { null }?.plus(":3847").orEmpty() }
        val pairCode = code.trim()
        // Validation fails before isPairing is set, so the UI shows no progress state for these
        // errors.
        if (pairHost.isBlank() || pairCode.isBlank()) {
            _pairingMessage.value = "Enter 6-digit pairing code"
            return
        }
        val tsError = TailscaleHelper.statusMessage(appContext, pairHost)
        if (tsError != null) {
            _pairingMessage.value = tsError
            return
        }
        viewModelScope.launch {
            _isPairing.value = true
            _pairingMessage.value = null
            // The code exchange runs on the IO dispatcher. The coroutine resumes on
            // viewModelScope's dispatcher to update state.
            val result = withContext(Dispatchers.IO) { PairingClient.exchangeCode(pairHost, pairCode) }
            _isPairing.value = false
            // Success needs ok plus a non-blank URL and token. An ok result missing either one
            // shows result.error, or "Pairing failed" when that is null.
            if (result.ok && !result.serverUrl.isNullOrBlank() && !result.token.isNullOrBlank()) {
                // Calls connect with fromReconnect false, so the Tailscale check runs again
                // against the URL the server returned.
                connect(result.serverUrl, result.token)
            } else {
                _pairingMessage.value = result.error ?: "Pairing failed"
            }
        }
    }

    /**
     * Sets isPairing before parsing. Every exit resets it: the unparseable-code return and the
     * path after resolve.
     */
    private suspend fun pairInternal(raw: String) {
        _isPairing.value = true
        _pairingMessage.value = null
        val request = PairingParser.parse(raw)
        if (request == null) {
            _isPairing.value = false
            _pairingMessage.value = "Unrecognized pairing QR code"
            return
        }
        // resolve runs on the IO dispatcher and its result is checked the same way as in
        // pairWithCode.
        val result = withContext(Dispatchers.IO) { PairingClient.resolve(request) }
        _isPairing.value = false
        if (result.ok && !result.serverUrl.isNullOrBlank() && !result.token.isNullOrBlank()) {
            connect(result.serverUrl, result.token)
        } else {
            _pairingMessage.value = result.error ?: "Pairing failed"
        }
    }

    /**
     * Closes the bridge connection first, then stops the foreground service.
     */
    fun disconnect() {
        BridgeConnectionManager.disconnect()
        BridgeForegroundService.stop(appContext)
    }

    /**
     * Only failures are reported; a successful send leaves commandMessage unchanged.
     */
    fun sendMessage(text: String) {
        BridgeConnectionManager.sendMessage(text) { success, error ->
            if (!success) _commandMessage.value = error ?: "Failed to send message"
        }
    }

    fun approve() {
        // Success sets "Approved". A failure shows err, or "Approve failed" when err is null.
        BridgeConnectionManager.approve { ok, err -> _commandMessage.value = if (ok) "Approved" else err ?: "Approve failed" }
    }

    fun reject() {
        BridgeConnectionManager.reject { ok, err -> _commandMessage.value = if (ok) "Rejected" else err ?: "Reject failed" }
    }

    fun approveAll() {
        BridgeConnectionManager.approveAll { ok, err -> _commandMessage.value = if (ok) "Approved all" else err ?: "Approve all failed" }
    }

    fun switchTab(tab: String) {
        BridgeConnectionManager.switchTab(tab) { ok, err ->
            if (!ok) {
                _commandMessage.value = err ?: "Failed to switch tab"
            }
        }
    }

    /**
     * Called when user taps "View chat" on response notification.
     * Switches to the given chat tab, or to the active one if none is given.
     */
    fun onViewChatFromNotification(chatTitle: String?) {
        // A blank chatTitle falls back to the active chat tab. If both are null or blank, nothing
        // is switched. For example, chatTitle "" with activeChatTab "Main" switches to "Main".
        val tab = chatTitle?.takeIf { it.isNotBlank() } ?: cursorState.value.activeChatTab?.takeIf { it.isNotBlank() }
        if (!tab.isNullOrBlank()) {
            switchTab(tab)
        }
    }

    fun switchWindow(windowId: String) {
        BridgeConnectionManager.switchWindow(windowId) { ok, err ->
            if (!ok) {
                _commandMessage.value = err ?: "Failed to switch window"
            }
        }
    }

    fun newChat() {
        BridgeConnectionManager.newChat { ok, err ->
            _commandMessage.value = if (ok) "New chat started" else err ?: "Failed to create chat"
        }
    }

    /**
     * Resets both locally held messages after the manager clears its own messages.
     */
    fun clearMessages() {
        BridgeConnectionManager.clearMessages()
        _commandMessage.value = null
        _pairingMessage.value = null
    }
}
