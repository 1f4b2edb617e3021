/*
 * Covers Tailscale handling: which hosts count as Tailscale addresses, friendly text for
 * connection errors, and the Install or Turn on Tailscale button when the VPN is off. It also
 * checks the text shown for a port with nothing listening. It uses its own Host and, where needed,
 * its own StandIn instead of BridgeTest's.
 */
package com.pelnonia.app

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
import com.pelnonia.app.data.ConnectionStatus
import com.pelnonia.app.data.SettingsRepository
import com.pelnonia.app.network.ConnectionErrors
import com.pelnonia.app.tailscale.TailscaleHelper
import com.pelnonia.app.ui.MainViewModel
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class TailscaleTest {
    private val host = Host()
    private val status get() = BridgeConnectionManager.connectionStatus.value

    @After
    fun tearDown() = host.close()

    @Test
    fun tellsTailscaleHosts() {
        listOf("100.64.0.1", "http://100.100.1.2:3847", "100.127.255.255", "desk.tail1234.ts.net", "https://Desk.Tail1234.TS.NET:3847/app")
            .forEach { assertTrue(it, TailscaleHelper.isTailscaleHost(it)) }
        // Addresses just outside that range, a LAN address, ts.net not at the end, empty text and
        // malformed dotted quads do not count.
        listOf("100.63.255.255", "100.128.0.1", "192.168.1.5:3847", "ts.net.example.com", "", "100.64.0", "100.64.0.256")
            .forEach { assertFalse(it, TailscaleHelper.isTailscaleHost(it)) }
    }

    @Test
    fun friendlyTextForSocketErrors() {
        val poll = "io.socket.engineio.client.EngineIOException: xhr poll error"
        // The same poll error reads differently depending on whether the VPN is active.
        assertTrue(ConnectionErrors.friendlyMessage(poll, needsTailscale = true, tailscaleVpnActive = false)!!.contains("Tailscale VPN is off"))
        assertTrue(ConnectionErrors.friendlyMessage(poll, needsTailscale = true, tailscaleVpnActive = true)!!.contains("Can't reach the bridge"))
        assertTrue(ConnectionErrors.friendlyMessage("""{"message":"unauthorized"}""", false, false)!!.contains("refused this phone"))
        assertTrue(ConnectionErrors.friendlyMessage("timeout", false, false)!!.contains("too long"))
        // Null input and a reconnecting status give no friendly text.
        assertNull(ConnectionErrors.friendlyMessage(null, true, false))
        assertNull(ConnectionErrors.friendlyMessage("Reconnecting...", false, false))
    }

    @Test
    fun tailscaleHostWithTheVpnOff() {
        StandIn().use { bridge ->
            // src/test/resources/hosts points this MagicDNS name at the stand-in on this machine.
            val server = "desk.pelnonia.ts.net:" + bridge.host.substringAfter(':')
            // Only the port comes from bridge.host. The token saved here is wrong, so the launch's
            // automatic connect is refused.
            runBlocking { SettingsRepository(host.app).savePairedHost(server, "not-the-token") }
            val vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
            host.waitFor("refused token") { host.shows("Your PC refused this phone") }
            assertTrue(host.shows("Install Tailscale"))
            vm.disconnect()
            vm.clearMessages()
            host.waitFor("hint") { host.shows("Install Tailscale and sign in with the same account as your PC.") }
            host.click("Install Tailscale")
            // Drains every recorded activity start, so the check does not depend on their order.
            val opened = generateSequence { shadowOf(host.app).nextStartedActivity }.map { it.dataString }.toList()
            assertTrue(opened.toString(), "market://details?id=com.tailscale.ipn" in opened)

            // With the Tailscale package installed, the same button sends the CONNECT_VPN
            // broadcast instead of opening the store.
            shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tailscale.ipn" })
            host.click("Install Tailscale")
            assertTrue(shadowOf(host.app).broadcastIntents.any { it.action == "com.tailscale.ipn.CONNECT_VPN" })
            host.waitFor("turn on") { host.shows("Turn on Tailscale") && host.shows("Tailscale VPN is off. Turn it on") }

            vm.connect(server, bridge.token)
            // Without a VPN transport on the active network, connecting to the Tailscale name
            // stops with this text, and the status stays DISCONNECTED.
            host.waitFor("stopped") { host.shows("Tailscale VPN is off. Turn on Tailscale to reach your PC.") }
            assertEquals(ConnectionStatus.DISCONNECTED, status)

            val cm = host.app.getSystemService(ConnectivityManager::class.java)!!
            val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
            // Marking the active network as a VPN transport lets the same connect succeed.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
            vm.connect(server, bridge.token)
            host.waitFor("connected through the VPN") { status == ConnectionStatus.CONNECTED }
        }
    }

    @Test
    fun nothingListeningShowsFriendlyText() {
        // Opens and closes a socket at once to take a free port number for the connect attempt.
        val port = ServerSocket(0).use { it.localPort }
        val vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
        vm.connect("127.0.0.1:$port", "token")
        host.waitFor("friendly text") { host.shows("Can't reach the bridge on your PC") }
    }
}
