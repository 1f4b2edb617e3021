/*
 * Pairs with a StandIn bridge by each route the view model offers and checks the saved settings
 * each time. Then it checks that bad links, wrong or blank codes and an https host fail without
 * connecting.
 */
package com.pelnonia.app

import androidx.lifecycle.ViewModelProvider
import com.pelnonia.app.data.ConnectionConfig
import com.pelnonia.app.data.ConnectionStatus
import com.pelnonia.app.data.SettingsRepository
import com.pelnonia.app.ui.MainViewModel
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PairingTest : BridgeTest() {

    /**
     * Runs one pairing, waits for the connection and for the saved token, and compares the whole
     * saved config. It then disconnects back to the connect screen, so the next pairing starts
     * unconnected.
     */
    private fun connectedWith(vm: MainViewModel, pair: () -> Unit) {
        pair()
        host.waitFor("connection") { BridgeConnectionManager.connectionStatus.value == ConnectionStatus.CONNECTED }
        host.waitFor("saved config") { savedConfig().authToken == bridge.token }
        assertEquals(ConnectionConfig(bridge.host, bridge.token, "127.0.0.1"), savedConfig())
        vm.disconnect()
        host.waitFor("connect screen") { host.shows("Scan QR to Start") }
    }

    /**
     * Reads the first value the settings flow emits, blocking the test thread.
     */
    private fun savedConfig() = runBlocking { SettingsRepository(host.app).config.first() }

    @Test
    fun pairsByQrCodeByTokenAndByCode() {
        val vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
        connectedWith(vm) { vm.pairFromScan(bridge.pairPayload) }
        connectedWith(vm) { vm.pairFromScan(bridge.connectPayload) }
        connectedWith(vm) { vm.pairWithCode(bridge.host, bridge.code) }
    }

    @Test
    fun showsPairingErrorsOnTheConnectScreen() {
        val vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
        vm.pairFromScan("https://example.com/not-a-pairing-code")
        host.waitFor("unrecognized") { host.shows("Unrecognized pairing QR code") }
        // A well-formed pair link with a wrong code gets as far as the bridge, whose error is
        // shown.
        vm.pairFromScan("pelnonia://pair?host=${bridge.host}&code=abcdef")
        host.waitFor("server's error") { host.shows("Wrong pairing code") }
        vm.pairWithCode(bridge.host, " ")
        host.waitFor("blank code") { host.shows("Enter 6-digit pairing code") }
        // An https host gets a TLS handshake, not the code in cleartext.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 10_000
            // The soTimeout set above makes accept give up after 10 seconds if the app never
            // connects, instead of hanging the test.
            vm.pairWithCode("https://127.0.0.1:${server.localPort}", "123456")
            // Only the first byte is read before the socket closes, so this pairing is expected to
            // fail.
            server.accept().use { assertEquals(0x16, it.getInputStream().read()) }
        }
        host.waitFor("pairing over TLS failed") { !vm.isPairing.value }
        assertEquals(ConnectionStatus.DISCONNECTED, BridgeConnectionManager.connectionStatus.value)
    }
}
