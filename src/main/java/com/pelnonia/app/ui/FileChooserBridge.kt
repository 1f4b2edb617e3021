package com.pelnonia.app.ui

import android.net.Uri
import android.webkit.ValueCallback
import java.util.concurrent.atomic.AtomicReference

/** Holds the WebView's pending file chooser callback until the image picker answers. */
class FileChooserBridge {
    val callback = AtomicReference<ValueCallback<Array<Uri>>?>(null)
}
