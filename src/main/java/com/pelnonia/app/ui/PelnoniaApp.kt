/*
 * Root screen of the app. It collects the view model's state flows and uses the connection status
 * to choose what to show: when connected, a native chat screen or a web view pointed at the saved
 * server; otherwise, a connect screen or a QR scanner whose result goes back to the view model for
 * pairing. An update banner is drawn over whichever screen is active. Two effects start on first
 * composition: one reconnect attempt and a foreground listener that checks for updates.
 */
package com.pelnonia.app.ui

import android.content.Intent
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnonia.app.AppVisibility
import com.pelnonia.app.data.ConnectionStatus
import com.pelnonia.app.update.UpdateController

/**
 * If the caller supplies no onRequestInstallPermission, the default no-op lambda is what gets
 * handed to UpdateController below.
 */
@Composable
fun PelnoniaApp(
    viewModel: MainViewModel = viewModel(),
    onRequestInstallPermission: (Intent) -> Unit = {}
) {
    // Each collectAsState call subscribes to one flow, so a new value from any of them recomposes
    // this function.
    val config by viewModel.config.collectAsState()
    val status by viewModel.connectionStatus.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val pairingMessage by viewModel.pairingMessage.collectAsState()
    val isPairing by viewModel.isPairing.collectAsState()
    val updateState by viewModel.updateState.collectAsState()
    val tailscaleVpnActive by viewModel.tailscaleVpnActive.collectAsState()
    val tailscaleInstalled by viewModel.tailscaleInstalled.collectAsState()
    val cursorState by viewModel.cursorState.collectAsState()
    val commandMessage by viewModel.commandMessage.collectAsState()

    // rememberSaveable keeps both flags across configuration changes such as rotation, so the
    // scanner stays open and the reconnect is not retried.
    var showQrScanner by rememberSaveable { mutableStateOf(false) }
    var triedAutoConnect by rememberSaveable { mutableStateOf(false) }

    // Auto-reconnect once if a saved URL and token exist
    LaunchedEffect(config.serverUrl, config.authToken, triedAutoConnect) {
        // The config fields are effect keys, so the effect runs again once a saved config loads.
        // For example, a blank config followed by a loaded URL and token triggers quickReconnect
        // on that second run. The flag is set before the call, so later config changes, including
        // the restart caused by the flag itself, stop at this guard.
        if (!triedAutoConnect && config.serverUrl.isNotBlank() && config.authToken.isNotBlank()) {
            triedAutoConnect = true
            viewModel.quickReconnect()
        }
    }

    // Wire up install permission handler and check for updates when app comes to foreground
    LaunchedEffect(Unit) {
        // This is a shared static hook. Because the effect is keyed on Unit, it keeps the handler
        // from the first composition even if the caller later passes a different one.
        UpdateController.onInstallNeedsPermission = onRequestInstallPermission
        // collect suspends for as long as this composable stays in the composition, and each
        // emission of true runs one update check.
        AppVisibility.isInForegroundFlow.collect { appVisible ->
            if (appVisible) {
                viewModel.checkForUpdates(false)
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Only CONNECTED leads to a chat UI; every other status falls through to the pairing
        // screens.
        when (status) {
            // A device without a WebView provider gets the native chat screen.
            ConnectionStatus.CONNECTED -> if (WebView.getCurrentWebViewPackage() == null) {
                ChatScreen(
                    state = cursorState,
                    snackbarMessage = commandMessage,
                    onSendMessage = viewModel::sendMessage,
                    onApprove = viewModel::approve,
                    onReject = viewModel::reject,
                    onApproveAll = viewModel::approveAll,
                    onNewChat = viewModel::newChat,
                    onSwitchTab = viewModel::switchTab,
                    onSwitchWindow = viewModel::switchWindow,
                    onDisconnect = viewModel::disconnect,
                    onClearSnackbar = viewModel::clearMessages,
                )
            } else {
                CursorWebView(
                    serverUrl = config.serverUrl,
                    authToken = config.authToken,
                    onDisconnect = { viewModel.disconnect() },
                    modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding()
                )
            }

            else -> {
                if (showQrScanner) {
                    // The scanner closes before pairing starts, so progress appears on
                    // ConnectScreen through isPairing and pairingMessage.
                    QrScanScreen(
                        onPayload = { raw ->
                            showQrScanner = false
                            viewModel.pairFromScan(raw)
                        },
                        onCancel = { showQrScanner = false },
                        modifier = Modifier.fillMaxSize().systemBarsPadding()
                    )
                } else {
                    ConnectScreen(
                        config = config,
                        status = status,
                        errorMessage = errorMessage,
                        pairingMessage = pairingMessage,
                        isPairing = isPairing,
                        tailscaleVpnActive = tailscaleVpnActive,
                        tailscaleInstalled = tailscaleInstalled,
                        onScanQr = { showQrScanner = true },
                        onQuickReconnect = { viewModel.quickReconnect() },
                        onEnableTailscale = { viewModel.enableTailscale() },
                        modifier = Modifier.fillMaxSize().systemBarsPadding()
                    )
                }
            }
        }

        // The banner comes after the status screens in the Box and has zIndex 2, so it sits above
        // them at the top center.
        UpdateBanner(
            state = updateState,
            onUpdateNow = { viewModel.downloadUpdate() },
            // UpdateController opens the settings screen itself when installing needs permission.
            onInstall = { viewModel.installPendingUpdate() },
            onDismiss = { viewModel.dismissUpdate() },
            modifier = Modifier.align(Alignment.TopCenter).systemBarsPadding().zIndex(2f)
        )
    }
}
