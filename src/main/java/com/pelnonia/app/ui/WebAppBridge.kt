package com.pelnonia.app.ui

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.pelnonia.app.BridgeConnectionManager
import com.pelnonia.app.update.AppUpdateManager
import com.pelnonia.app.update.UpdateController
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * JavaScript bridge exposed to the embedded web UI.
 *
 * - All bridge methods are `@JavascriptInterface`-annotated so they can be
 *   called from the WebView's JavaScript.
 * - Command results are delivered on JS via
 *   `window.PelnoniaCommandResult(ok, errorString, requestId)`; the third
 *   `requestId` parameter correlates async commands across multiple in-flight sends.
 */
class WebAppBridge(
    private val context: Context,
    private val onDisconnect: () -> Unit,
    /** WebView that results are posted back to; may be empty. */
    private val webViewRef: AtomicReference<WebView?>,
    /** Latest IME keyboard inset in pixels, read by JS via getKeyboardInset(). */
    private val imeInsetPx: AtomicInteger,
) {
    /**
     * Bridge-scoped coroutine scope so `checkForUpdate()` can do its work
     * without blocking the JS-bridge call site.
     */
    private val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JavascriptInterface
    fun isNativeBridge(): Boolean = true

    /**
     * The value is read from the JS bridge thread while being written elsewhere, which is why it
     * is an atomic.
     */
    @JavascriptInterface
    fun getKeyboardInset(): Int = imeInsetPx.get()

    @JavascriptInterface
    fun getAppVersion(): String = AppUpdateManager.currentVersionName(context)

    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun isAutoUpdateEnabled(): Boolean = UpdateController.isAutoUpdateEnabled(context)

    @JavascriptInterface
    fun setAutoUpdateEnabled(enabled: Boolean) {
        UpdateController.setAutoUpdateEnabled(context, enabled)
    }

    /**
     * Fire-and-forget check for updates. The result JSON is passed back
     * as an object literal via `window.PelnoniaUpdateResult(...)`.
     */
    @JavascriptInterface
    fun checkForUpdate() {
        // The "checking" status is posted before the check starts, so the UI can show it while the
        // check runs.
        bridgeScope.launch {
            // Tell JS that a check is in progress.
            webViewRef.get()?.post {
                webViewRef.get()?.evaluateJavascript(
                    "window.PelnoniaUpdateResult?.({\"status\":\"checking\"})",
                    null,
                )
            }
            // The result text becomes the literal call argument, so it has to be a JSON object
            // text. A bare string would not form a valid JS expression.
            val resultJson = UpdateController.checkForUpdateJson(context)
            // The JSON is inserted unchanged as the call argument.
            webViewRef.get()?.post {
                webViewRef.get()?.evaluateJavascript(
                    "window.PelnoniaUpdateResult?.($resultJson)",
                    null,
                )
            }
        }
    }

    /**
     * Starts downloading the update. Progress events fire via
     * `window.PelnoniaUpdateProgress(percent)`; the terminal result
     * arrives via `window.PelnoniaUpdateResult(...)`.
     */
    @JavascriptInterface
    fun downloadUpdate() {
        UpdateController.downloadAndNotifyJs(
            context,
            onProgress = { percent ->
                webViewRef.get()?.post {
                    webViewRef.get()?.evaluateJavascript(
                        "window.PelnoniaUpdateProgress?.($percent)",
                        null,
                    )
                }
            },
            onComplete = { jsJson ->
                webViewRef.get()?.post {
                    webViewRef.get()?.evaluateJavascript(
                        "window.PelnoniaUpdateResult?.($jsJson)",
                        null,
                    )
                }
            },
        )
    }

    /** Installs the pending update. */
    @JavascriptInterface
    fun installUpdate() {
        UpdateController.installPendingUpdate(context)
    }

    @JavascriptInterface
    fun disconnect() {
        onDisconnect()
    }

    /**
     * Called from JS with an event name and a JSON payload. An optional
     * `__rid` field in the payload is an opaque request id that is echoed
     * back on the result callback so JS can correlate concurrent sends.
     *
     * Results come back via `window.PelnoniaCommandResult(ok, msg, rid)`.
     */
    @JavascriptInterface
    fun emitCommand(
        event: String,
        dataJson: String,
    ) {
        val data =
            try {
                // Blank or malformed payloads fall back to an empty object, so every branch below
                // sees defaults ("" or false) rather than an exception reaching the JS caller.
                JSONObject(dataJson.takeIf { it.isNotBlank() } ?: "{}")
            } catch (e: Exception) {
                JSONObject()
            }
        // Pull the JS-generated correlation id out before any branch
        // reads fields off `data` — it's a wrapper concern, not a domain field.
        val requestId = data.optString("__rid").takeIf { it.isNotBlank() }
        // This removes the id so no command branch can read it as a domain field. A missing or
        // blank `__rid` makes requestId null.
        data.remove("__rid")

        // JSONObject.quote turns each value into a JS string literal, and a null error becomes "".
        // A missing id is sent as JS null. For example, err `a"b` and rid `r1` give
        // `PelnoniaCommandResult?.(false, "a\"b", "r1")`.
        val deliver: (Boolean, String?) -> Unit = { ok, err ->
            val errJs = JSONObject.quote(err ?: "")
            val ridJs = if (requestId != null) JSONObject.quote(requestId) else "null"
            webViewRef.get()?.post {
                webViewRef.get()?.evaluateJavascript(
                    "window.PelnoniaCommandResult?.($ok, $errJs, $ridJs)",
                    null,
                )
            }
        }

        // `chat:pin` pins or unpins depending on the `pinned` flag.
        when (event) {
            "chat:pin" -> {
                // A missing `pinned` flag defaults to true, so "chat:pin" with no flag pins.
                val pinned = data.optBoolean("pinned", true)
                val tabTitle = data.optString("tabTitle")
                // A blank or absent chatId is passed as null.
                val chatId = data.optString("chatId").takeIf { it.isNotBlank() }
                if (pinned) {
                    BridgeConnectionManager.pinChat(tabTitle, chatId, deliver)
                } else {
                    BridgeConnectionManager.unpinChat(tabTitle, chatId, deliver)
                }
                // Without this return, the second `when` has no "chat:pin" case and would also
                // deliver a "not supported" failure.
                return
            }
        }

        // Each case below delivers exactly one result through `deliver`, and any unknown event
        // gets a failure naming the event.
        when (event) {
            // The optional `delivery` flag is passed through; blank becomes null.
            "command:send_message" -> {
                BridgeConnectionManager.sendMessage(
                    text = data.optString("text"),
                    images = data.optJSONArray("images"),
                    delivery = data.optString("delivery").ifBlank { null },
                    callback = deliver,
                )
            }
            "command:queue_follow_up" -> {
                BridgeConnectionManager.queueFollowUp(
                    text = data.optString("text"),
                    images = data.optJSONArray("images"),
                    callback = deliver,
                )
            }
            "command:new_chat" -> {
                BridgeConnectionManager.newChat(deliver)
            }
            "command:switch_tab" -> {
                BridgeConnectionManager.switchTab(
                    tab = data.optString("tabTitle"),
                    callback = deliver,
                )
            }
            "command:pin_chat" -> {
                BridgeConnectionManager.pinChat(
                    tabTitle = data.optString("tabTitle"),
                    chatId = data.optString("chatId").takeIf { it.isNotBlank() },
                    callback = deliver,
                )
            }
            "command:unpin_chat" -> {
                BridgeConnectionManager.unpinChat(
                    tabTitle = data.optString("tabTitle"),
                    chatId = data.optString("chatId").takeIf { it.isNotBlank() },
                    callback = deliver,
                )
            }
            "command:switch_window" -> {
                BridgeConnectionManager.switchWindow(
                    windowId = data.optString("windowId"),
                    callback = deliver,
                )
            }
            "command:sidebar_action" -> {
                BridgeConnectionManager.sidebarAction(
                    action = data.optString("action"),
                    sectionName = data.optString("sectionName").takeIf { it.isNotBlank() },
                    callback = deliver,
                )
            }
            "command:composer_action" -> {
                BridgeConnectionManager.composerAction(
                    action = data.optString("action"),
                    id = data.optString("id"),
                    parent = data.optString("parent").takeIf { it.isNotBlank() },
                    callback = deliver,
                )
            }
            "command:follow_up_action" -> {
                BridgeConnectionManager.followUpAction(
                    action = data.optString("action"),
                    itemIndex = if (data.isNull("itemIndex")) null else data.optInt("itemIndex"),
                    callback = deliver,
                )
            }
            "command:approve_all" -> {
                BridgeConnectionManager.approveAll(deliver)
            }
            // Per-prompt decisions. `label` is optional; blank is passed as null.
            "command:approve" -> {
                BridgeConnectionManager.approve(
                    label = data.optString("label").takeIf { it.isNotBlank() },
                    callback = deliver,
                )
            }
            "command:reject" -> {
                BridgeConnectionManager.reject(
                    label = data.optString("label").takeIf { it.isNotBlank() },
                    callback = deliver,
                )
            }
            else -> deliver(false, "Command not supported via native bridge: $event")
        }
    }
}
