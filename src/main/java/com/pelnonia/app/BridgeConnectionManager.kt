/*
 * Holds at most one BridgeClient and republishes its callbacks as StateFlows for the UI to
 * collect. connect builds a new client whose callbacks write into the matching flows, and it
 * replaces any earlier client. disconnect drops the client and resets status, cursor, attention
 * and task-completed state. Every command method forwards to the current client. While there is no
 * client, a command does nothing and its callback is never invoked.
 */
package com.pelnonia.app

import com.pelnonia.app.data.ConnectionConfig
import com.pelnonia.app.data.ConnectionStatus
import com.pelnonia.app.data.CursorState
import com.pelnonia.app.network.BridgeClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * Singleton that manages the BridgeClient lifecycle.
 */
object BridgeConnectionManager {

    /**
     * Null before the first connect and after disconnect; each command method is a no-op in that
     * state.
     */
    private var bridgeClient: BridgeClient? = null

    private val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    private val _cursorState = MutableStateFlow(CursorState())
    val cursorState: StateFlow<CursorState> = _cursorState.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _commandMessage = MutableStateFlow<String?>(null)
    val commandMessage: StateFlow<String?> = _commandMessage.asStateFlow()

    /** Onay bekleyen olay */
    private val _attentionRequired = MutableStateFlow<AttentionEvent?>(null)
    val attentionRequired: StateFlow<AttentionEvent?> = _attentionRequired.asStateFlow()

    /** Görev tamamlandı bildirimi */
    private val _taskCompleted = MutableStateFlow<TaskCompletedEvent?>(null)
    val taskCompleted: StateFlow<TaskCompletedEvent?> = _taskCompleted.asStateFlow()

    /**
     * Written on every connect and never reset by disconnect, so lastConnectionConfig still
     * returns the last URL and token after disconnecting.
     */
    private var lastConfig: ConnectionConfig = ConnectionConfig()

    /**
     * Computed on each read from the current flow value, so it follows the latest status callback.
     */
    val isConnected: Boolean get() = _connectionStatus.value == ConnectionStatus.CONNECTED

    fun connect(serverUrl: String, authToken: String) {
        lastConfig = ConnectionConfig(serverUrl, authToken)
        // The previous client is disconnected before its reference is overwritten; otherwise it
        // would stay connected with nothing left able to reach it.
        bridgeClient?.disconnect()
        // The second status argument is ignored. Each callback overwrites its flow, so only the
        // newest value is kept. Because StateFlow skips a value equal to the current one, an
        // identical AttentionEvent arriving twice reaches collectors once.
        bridgeClient = BridgeClient(
            onStatusChange = { status, _ -> _connectionStatus.value = status },
            onStateUpdate = { _cursorState.value = it },
            onError = { _errorMessage.value = it },
            onAttentionRequired = { _attentionRequired.value = it },
            onAttentionCleared = { _attentionRequired.value = null },
            onTaskCompleted = { _taskCompleted.value = it }
        )
        bridgeClient?.connect(serverUrl, authToken)
    }

    fun disconnect() {
        bridgeClient?.disconnect()
        bridgeClient = null
        // Status is set here directly rather than left to a client callback, so observers see
        // DISCONNECTED at once. Error and command messages are not reset; only clearMessages
        // clears them.
        _connectionStatus.value = ConnectionStatus.DISCONNECTED
        _cursorState.value = CursorState()
        _attentionRequired.value = null
        _taskCompleted.value = null
    }

    /**
     * If no client exists the callback is never called, so callers waiting on it get no failure
     * signal.
     */
    fun sendMessage(text: String, images: JSONArray? = null, delivery: String? = null, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.sendMessage(text, images, delivery, callback)
    }

    fun queueFollowUp(text: String, images: JSONArray? = null, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.queueFollowUp(text, images, callback)
    }

    /** Queued follow-up öğesi üzerinde işlem yap. */
    fun followUpAction(action: String, itemIndex: Int? = null, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.followUpAction(action, itemIndex, callback)
    }

    fun approve(label: String? = null, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.approve(label, callback)
    }

    fun reject(label: String? = null, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.reject(label, callback)
    }

    fun approveAll(callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.approveAll(callback)
    }

    fun switchTab(tab: String, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.switchTab(tab, callback)
    }

    fun switchWindow(windowId: String, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.switchWindow(windowId, callback)
    }

    fun pinChat(tabTitle: String, chatId: String? = null, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.pinChat(tabTitle, chatId, callback)
    }

    fun unpinChat(tabTitle: String, chatId: String? = null, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.unpinChat(tabTitle, chatId, callback)
    }

    fun newChat(callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.newChat(callback)
    }

    fun composerAction(action: String, id: String, parent: String?, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.composerAction(action, id, parent, callback)
    }

    fun sidebarAction(action: String, sectionName: String?, callback: ((Boolean, String?) -> Unit)? = null) {
        bridgeClient?.sidebarAction(action, sectionName, callback)
    }

    /**
     * Touches only the two text flows; connection, cursor, attention and task state are unchanged.
     */
    fun clearMessages() {
        _errorMessage.value = null
        _commandMessage.value = null
    }

    fun setCommandMessage(message: String?) {
        _commandMessage.value = message
    }

    /** Görev tamamlandı olayını temizle */
    fun clearTaskCompleted() {
        // StateFlow replays its current value to every new collector, so a completion event stays
        // visible until it is cleared here.
        _taskCompleted.value = null
    }

    /** Expose last saved config */
    fun lastConnectionConfig(): ConnectionConfig = lastConfig
}
