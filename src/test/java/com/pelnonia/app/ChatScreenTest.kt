/*
 * Runs the native chat screen end to end against a StandIn bridge: pair, send commands, approve
 * one and reject another, switch windows and chats through Sessions, then disconnect.
 */
package com.pelnonia.app

import androidx.lifecycle.ViewModelProvider
import com.pelnonia.app.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** No WebView provider here, so the connected app shows the native chat screen. */
class ChatScreenTest : BridgeTest() {
    /**
     * A getter, so each read sees the manager's latest state rather than a snapshot.
     */
    private val state get() = BridgeConnectionManager.cursorState.value

    /**
     * Types into the first editable field on screen, then taps Send.
     */
    private fun send(text: String) {
        host.type(text)
        host.click("Send")
    }

    @Test
    fun chatScreenDrivesTheAgent() {
        ViewModelProvider(host.launch())[MainViewModel::class.java].pairFromScan(bridge.connectPayload)
        host.waitFor("chat screen") { host.shows("Stand-in bridge ready.") && host.shows("agent · stand-in · idle") }

        send("git status")
        host.waitFor("approval row") { host.shows("git status") && host.shows("Approve") }
        // A second message while an approval is open is expected to be refused with this snackbar
        // text.
        send("git log")
        host.waitFor("error snackbar") { host.shows("The agent is waiting for an approval") }
        host.click("Approve")
        host.waitFor("approved") { host.shows("Run: git status") && host.shows("Approved") }

        send("rm -rf /tmp/x")
        host.waitFor("approval row") { host.shows("Reject") }
        host.click("Reject")
        host.waitFor("rejected") { host.shows("Skip: rm -rf /tmp/x") }

        host.click("Sessions")
        host.click("website")
        // Picking the window labelled website is expected to make w2 active.
        host.waitFor("window switched") { state.activeWindowId == "w2" }
        host.click("New chat")
        host.waitFor("new chat") { state.activeChatTab == "Chat 2" && host.shows("New chat started") }
        host.click("Welcome")
        host.waitFor("chat switched") { state.activeChatTab == "Welcome" }
        // The new chat is added after Welcome, and switching back keeps both tabs.
        assertEquals(listOf("Welcome", "Chat 2"), state.chatTabs)

        host.click("Disconnect")
        host.waitFor("connect screen") { host.shows("Scan QR to Start") }
    }
}
