/*
 * Shows the Pelnonia web UI in a WebView inside Compose and keeps the page in step with native
 * state. State flows from BridgeConnectionManager are collected here and passed into the page by
 * calling optional window.Pelnonia* functions through evaluateJavascript. The WebView is created
 * once by the AndroidView factory. It is shared with the effects, the insets listener and
 * WebAppBridge through webViewRef, which is null before creation and after release, so pushes are
 * skipped during those windows. File uploads and microphone prompts go through activity result
 * launchers, and the pending upload callback is held in FileChooserBridge until a result arrives.
 */
package com.pelnonia.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.pelnonia.app.BridgeConnectionManager
import com.pelnonia.app.BuildConfig

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/**
 * Log tag for tracing keyboard insets; pushKeyboardInsetToWebView uses it.
 */
private const val TAG_IME = "PelnoniaIME"

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CursorWebView(
    serverUrl: String,
    authToken: String,
    onDisconnect: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // This is null when the composition's context is not an Activity; in that case no insets
    // listener is installed and no microphone prompt is shown.
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    val fileChooser = remember { FileChooserBridge() }
    // These remembered atomic holders survive recomposition and are read from callbacks, the JS
    // bridge and posted lambdas, so changing them never triggers recomposition.
    val webViewRef = remember { AtomicReference<WebView?>(null) }
    val imeInsetPx = remember { AtomicInteger(0) }
    // These hold the last state fingerprint and status name sent to the page; comparing against
    // them skips a push when the effect restarts with content the page already has.
    val lastStateFingerprint = remember { AtomicReference("") }
    val lastConnectionStatus = remember { AtomicReference<String?>(null) }
    val cursorState by BridgeConnectionManager.cursorState.collectAsState()
    val connectionStatus by BridgeConnectionManager.connectionStatus.collectAsState()
    val attentionRequired by BridgeConnectionManager.attentionRequired.collectAsState()
    val taskCompleted by BridgeConnectionManager.taskCompleted.collectAsState()

    // If either key changes, both the state and the status are pushed together. If the WebView
    // does not exist yet, nothing is sent and the last-sent markers stay unchanged.
    DisposableEffect(cursorState, connectionStatus) {
        val wv = webViewRef.get()
        if (wv != null) {
            val fp = cursorStateFingerprint(cursorState)
            val statusName = connectionStatus.name
            val statusChanged = statusName != lastConnectionStatus.get()
            if (fp != lastStateFingerprint.get() || statusChanged) {
                lastStateFingerprint.set(fp)
                lastConnectionStatus.set(statusName)

                // JSONObject.quote turns the JSON into a JavaScript string literal with its quotes
                // and newlines escaped, so the page receives a string it must parse itself.
                val payload = cursorStateToJsonForWebView(cursorState)
                wv.post {
                    wv.evaluateJavascript(
                        "window.PelnoniaNativeState?.(${JSONObject.quote(payload)})",
                        null,
                    )
                    // The enum name is inserted raw between single quotes.
                    wv.evaluateJavascript(
                        "window.PelnoniaNativeSocketStatus?.('$statusName')",
                        null,
                    )
                }
            }
        }
        onDispose { }
    }

    // Attention takes priority: when both values are set, only the no-argument call runs. With
    // only taskCompleted set, the quoted chat title is passed, or the literal null if there is no
    // title.
    DisposableEffect(attentionRequired, taskCompleted) {
        val wv = webViewRef.get()
        if (wv != null) {
            if (attentionRequired != null) {
                wv.post {
                    wv.evaluateJavascript("window.PelnoniaMarkChatUnread?.()", null)
                }
            } else if (taskCompleted != null) {
                // Example: the title Build done becomes the script argument "Build done", quotes
                // included.
                val title = taskCompleted?.chatTitle?.let(JSONObject::quote) ?: "null"
                wv.post {
                    wv.evaluateJavascript("window.PelnoniaMarkChatUnread?.($title)", null)
                }
            }
        }
        onDispose { }
    }

    // Each resume asks the page to reconnect. The observer is removed on dispose or when
    // lifecycleOwner changes.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    webViewRef.get()?.evaluateJavascript("window.PelnoniaReconnect?.()", null)
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // getAndSet(null) takes the pending callback and clears it in one step, so the callback fires
    // at most once. A cancelled pick gives a null uri, which is passed on as null.
    val imagePicker =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val callback = fileChooser.callback.getAndSet(null)
            callback?.onReceiveValue(uri?.let { arrayOf(it) })
        }

    // On denial, any pending file chooser callback is answered with null. On a grant nothing more
    // happens here: the page's audio request was already denied, so the page must ask again.
    val micPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) fileChooser.callback.getAndSet(null)?.onReceiveValue(null)
        }

    // Version without dots, appended to the URL so a new build bypasses the cached UI
    val cacheBust = remember { BuildConfig.VERSION_NAME.replace(".", "") }
    val url = remember(serverUrl, authToken) {
        val sanitizedBase = serverUrl.trim().removeSuffix("/")
            .let { if (it.startsWith("http://") || it.startsWith("https://")) it else "http://$it" }
        "$sanitizedBase/app?token=${Uri.encode(authToken)}&v=$cacheBust"
    }

    // Stores the keyboard's bottom inset in imePx, where the bridge can read it, and sends the
    // same pixel value to the page.
    fun pushKeyboardInsetToWebView(
        imePx: AtomicInteger,
        wv: WebView?,
        insets: WindowInsetsCompat,
    ) {
        // This is 0 while the keyboard is hidden.
        val bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        imePx.set(bottom)
        Log.d(TAG_IME, "imeBottom=$bottom visible=${insets.isVisible(WindowInsetsCompat.Type.ime())}")
        wv?.post {
            wv.evaluateJavascript("window.PelnoniaSetKeyboardInset?.($bottom)", null)
        }
    }

    // The insets are returned unconsumed so other views still receive them. requestApplyInsets
    // forces a dispatch right away, so the page gets a current value. Disposing clears the
    // listener.
    DisposableEffect(activity) {
        val root = activity?.window?.decorView
        if (root == null) {
            onDispose { }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                pushKeyboardInsetToWebView(
                    imeInsetPx,
                    webViewRef.get(),
                    insets,
                )
                insets
            }
            ViewCompat.requestApplyInsets(root)
            onDispose {
                ViewCompat.setOnApplyWindowInsetsListener(root, null)
            }
        }
    }

    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                // The WebView is published before the page loads, so the effects and the insets
                // listener can reach it from now on.
                webViewRef.set(this)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowContentAccess = true
                settings.mediaPlaybackRequiresUserGesture = false
                // No-cache mode and clearCache, together with the v= parameter, make each launch
                // fetch the UI fresh.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                clearCache(true)
                // The WebView renderer gets important priority, and the true flag lowers it again
                // while the view is not visible.
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
                setBackgroundColor(Color.parseColor("#000000"))
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): Boolean {
                        // Returning false lets the WebView load the URL in place.
                        val uri = request?.url ?: return false
                        when (uri.scheme?.lowercase(Locale.ROOT)) {
                            "http", "https" -> {
                                // On the app host, /app…, /pair… and / stay in the WebView. Any
                                // other path, such as /docs, or any other host is handed to an
                                // external app.
                                val appHost = Uri.parse(url).host
                                val sameHost = uri.host?.equals(appHost, ignoreCase = true) == true
                                val path = uri.path ?: ""
                                if (sameHost && (path.startsWith("/app") || path.startsWith("/pair") || path == "/")) {
                                    return false
                                }
                                // If no app can handle the URL, the failure is only logged.
                                // Returning true still stops the WebView from navigating.
                                try {
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                } catch (e: Exception) {
                                    Log.w("CursorWebView", "No handler for URL: $uri", e)
                                }
                                return true
                            }
                            else -> return false
                        }
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?,
                    ) {
                        // Subresource failures are ignored; only a failed main-frame load is
                        // replaced with an error page showing the error description.
                        if (request?.isForMainFrame != true) return
                        val text = error?.description?.toString() ?: "Could not load UI"
                        view?.loadDataWithBaseURL(
                            null,
                            """
                                <html><body style="margin:0;background:#000;color:#ececec;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;text-align:center;padding:24px">
                                <div><h2 style="color:#fff;font-size:18px">Connection failed</h2>
                                <p style="color:#8e8e93;font-size:14px">$text</p>
                                <p style="color:#808080;font-size:13px">Check Tailscale VPN and run scripts\start-all.bat on your PC.</p></div>
                                </body></html>
                                """.trimIndent(),
                            "text/html",
                            "UTF-8",
                            null,
                        )
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onPermissionRequest(request: PermissionRequest) {
                        val appHost = Uri.parse(url).host
                        val originHost = request.origin?.host
                        // Requests from any origin other than the app's host are denied. Hosts are
                        // compared without regard to case; ports are not compared.
                        if (appHost == null || originHost == null || !originHost.equals(appHost, ignoreCase = true)) {
                            request.deny()
                            return
                        }
                        // Audio is granted only if the app already holds RECORD_AUDIO. Otherwise
                        // the user is prompted, if there is an Activity, and this request is
                        // denied right away.
                        if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                            val granted = ContextCompat.checkSelfPermission(
                                ctx,
                                Manifest.permission.RECORD_AUDIO,
                            ) == PackageManager.PERMISSION_GRANTED
                            if (granted) request.grant(request.resources)
                            else {
                                activity?.let { micPermission.launch(Manifest.permission.RECORD_AUDIO) }
                                request.deny()
                            }
                            return
                        }
                        // Every other resource requested by the app host is granted as asked.
                        request.grant(request.resources)
                    }

                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?,
                    ): Boolean {
                        // An earlier callback that was never answered is cancelled first, so each
                        // callback the WebView hands over gets exactly one reply.
                        fileChooser.callback.getAndSet(null)?.onReceiveValue(null)
                        fileChooser.callback.set(filePathCallback)
                        // Only images are offered, whatever fileChooserParams asks for. Returning
                        // true tells the WebView the app will answer the callback.
                        imagePicker.launch("image/*")
                        return true
                    }
                }
                // This is exposed to page scripts as window.PelnoniaAndroid.
                addJavascriptInterface(
                    WebAppBridge(ctx, onDisconnect, webViewRef, imeInsetPx),
                    "PelnoniaAndroid",
                )
                // This is the first load; the update block reloads whenever the current URL does
                // not contain /app, and a null URL also triggers a reload.
                loadUrl(url)
            }
        },
        update = { webView ->
            if (webView.url?.contains("/app") != true) webView.loadUrl(url)
        },
        // Leaving the screen destroys the page, its sockets and the JS bridge with it.
        onRelease = { webView ->
            webViewRef.set(null)
            webView.destroy()
        },
    )
}
