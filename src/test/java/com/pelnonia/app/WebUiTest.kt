/*
 * Drives the web UI end to end against the bridge that `BridgeTest` supplies. It launches the host
 * activity, pairs through `MainViewModel` with the scanned payload and checks the URL loaded into
 * the WebView. Scripts the app evaluates are collected in the shared `RecordingWebView.scripts`
 * list, and the test waits for the pushed state and socket status there. Each command is then sent
 * through the `PelnoniaAndroid` JavaScript interface and its `PelnoniaCommandResult` call is
 * checked, ending with a disconnect back to the connect screen.
 */
package com.pelnonia.app

import android.content.pm.PackageInfo
import androidx.lifecycle.ViewModelProvider
import com.pelnonia.app.data.ConnectionStatus
import com.pelnonia.app.ui.MainViewModel
import com.pelnonia.app.ui.WebAppBridge
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

@Config(shadows = [RecordingWebView::class])
class WebUiTest : BridgeTest() {
    /**
     * This list is shared through `RecordingWebView`, so scripts from an earlier test stay in it
     * unless cleared.
     */
    private val scripts = RecordingWebView.scripts

    @Before
    fun setUp() {
        scripts.clear()
        // Gives `ShadowWebView` a current WebView package before the activity builds its WebView.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview" })
    }

    @Test
    fun webUiGetsStateAndRoundTripsEveryCommand() {
        val vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
        vm.pairFromScan(bridge.connectPayload)
        host.waitFor("web view") { host.webView() != null }
        val webView = host.webView()!!
        assertEquals("http://${bridge.host}/app?token=${bridge.token}&v=11430", shadowOf(webView).lastLoadedUrl)
        host.waitFor("state pushed") {
            scripts.any { it.startsWith("window.PelnoniaNativeState?.(") && "Stand-in bridge ready." in it } &&
                "window.PelnoniaNativeSocketStatus?.('CONNECTED')" in scripts
        }
        val page = shadowOf(webView).getJavascriptInterface("PelnoniaAndroid") as WebAppBridge
        assertEquals("1.14.30", page.getAppVersion())

        fun run(event: String, payload: String, rid: String = "r"): String {
            // Clearing here means the wait below can only match this command's own result, not an
            // older one.
            scripts.clear()
            // Appends the request id to the JSON, e.g. `{"text":"ls"}` becomes
            // `{"text":"ls","__rid":"r"}`, while `{}` becomes `{"__rid":"r"}` with no comma.
            page.emitCommand(event, payload.dropLast(1) + (if (payload == "{}") "" else ",") + "\"__rid\":\"$rid\"}")
            host.waitFor("result of $event") { scripts.any { it.startsWith("window.PelnoniaCommandResult") } }
            return scripts.first { it.startsWith("window.PelnoniaCommandResult") }
        }
        fun ok(event: String, payload: String) =
            assertEquals(event, "window.PelnoniaCommandResult?.(true, \"\", \"r\")", run(event, payload))

        ok("command:send_message", """{"text":"ls"}""")
        host.waitFor("unread mark") { "window.PelnoniaMarkChatUnread?.()" in scripts }
        ok("command:approve", """{"label":"Always run"}""")
        ok("command:queue_follow_up", """{"text":"then this"}""")
        ok("command:follow_up_action", """{"action":"remove","itemIndex":0}""")
        ok("command:new_chat", "{}")
        ok("command:switch_tab", """{"tabTitle":"Welcome"}""")
        ok("chat:pin", """{"tabTitle":"Welcome"}""")
        ok("chat:pin", """{"tabTitle":"Welcome","pinned":false}""")
        ok("command:pin_chat", """{"tabTitle":"Chat 2","chatId":"chat-1"}""")
        ok("command:unpin_chat", """{"tabTitle":"Chat 2"}""")
        ok("command:switch_window", """{"windowId":"w2"}""")
        ok("command:sidebar_action", """{"action":"collapse","sectionName":"website"}""")
        ok("command:composer_action", """{"action":"mode","id":"ask"}""")
        ok("command:send_message", """{"text":"rm -rf build"}""")
        ok("command:reject", "{}")
        ok("command:send_message", """{"text":"make"}""")
        ok("command:approve_all", "{}")
        // Waits for the `mode`/`ask` composer action sent earlier to show up in the merged cursor
        // state.
        host.waitFor("merged state") { BridgeConnectionManager.cursorState.value.mode == "ask" }

        // With nothing pending, approve fails, and the result echoes the caller's `__rid` ("r7").
        assertEquals(
            "window.PelnoniaCommandResult?.(false, \"Nothing to approve\", \"r7\")",
            run("command:approve", "{}", rid = "r7"),
        )
        // An event the native bridge doesn't handle fails with its own name in the message.
        assertEquals(
            "window.PelnoniaCommandResult?.(false, \"Command not supported via native bridge: command:delete_pc\", \"r\")",
            run("command:delete_pc", "{}"),
        )

        page.disconnect()
        host.waitFor("connect screen") { host.shows("Scan QR to Start") }
        assertEquals(ConnectionStatus.DISCONNECTED, BridgeConnectionManager.connectionStatus.value)
    }
}
