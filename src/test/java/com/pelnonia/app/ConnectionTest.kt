/*
 * Checks that a paired connection keeps the bridge's state as patches arrive, that a new activity
 * reconnects from the saved server and token, and that the Reconnect button restores a dropped
 * link. It also checks that reconnecting with nothing saved asks the user to pair first.
 */
package com.pelnonia.app

import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.ViewModelProvider
import com.pelnonia.app.data.ConnectionStatus
import com.pelnonia.app.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectionTest : BridgeTest() {

    private val state get() = BridgeConnectionManager.cursorState.value
    private fun connected() = BridgeConnectionManager.connectionStatus.value == ConnectionStatus.CONNECTED
    /**
     * Collects the EXTRA_TEXT of every posted notification; the connection notification is
     * expected to read exactly pelnonia.
     */
    private fun notificationTexts() =
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test
    fun keepsStateAndReconnects() {
        var vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
        vm.pairFromScan(bridge.connectPayload)
        // Two windows mark the bridge's full state, not just an open connection.
        host.waitFor("full state") { connected() && state.windows.size == 2 }
        assertEquals("Stand-in bridge ready.", state.messages.single().text)
        host.waitFor("connection notification") { "pelnonia" in notificationTexts() }

        // Patches merge onto the full state: keys that a patch leaves out stay.
        vm.sendMessage("npm test")
        host.waitFor("approval") { state.pendingApprovalCount == 1 }
        assertEquals(listOf("Stand-in bridge ready.", "npm test"), state.messages.map { it.text })
        assertEquals("npm test", state.pendingApproval?.command)
        assertEquals("agent", state.mode)
        assertEquals("w1", state.activeWindowId)
        vm.approve()
        host.waitFor("settled") { state.agentStatus == "idle" && state.pendingApproval == null }
        assertEquals("Run: npm test", state.messages.last().text)

        // The next launch reconnects by itself with the saved server and token.
        host.activity!!.pause().stop().destroy()
        // Dropping the connection by hand makes the reconnect below come from the new launch, not
        // from the old socket.
        BridgeConnectionManager.disconnect()
        vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
        host.waitFor("automatic reconnect") { connected() }

        vm.disconnect()
        // The reconnect button is labelled with the saved server's address.
        host.waitFor("reconnect button") { host.shows("Reconnect to 127.0.0.1") }
        host.click("Reconnect to 127.0.0.1")
        host.waitFor("reconnected") { connected() && state.windows.isNotEmpty() }
    }

    @Test
    fun reconnectWithoutSavedPcAsksToPairFirst() {
        // Host.close clears the saved settings after each test, so nothing is paired here.
        val vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
        vm.quickReconnect()
        host.waitFor("message") { host.shows("Pair once with QR code first") }
    }
}
