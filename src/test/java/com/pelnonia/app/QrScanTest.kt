/*
 * Drives QR pairing through CapturingCamera, feeding synthetic preview frames. It covers a refused
 * camera permission, a QR code that is not a pairing link, and the bridge's pair link.
 */
package com.pelnonia.app

import android.Manifest
import android.content.pm.PackageManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelnonia.app.data.ConnectionStatus
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Suppress("DEPRECATION")
@Config(shadows = [CapturingCamera::class])
class QrScanTest : BridgeTest() {

    /** A 640x480 NV21 preview frame, the camera's default, showing a QR code of [text]. */
    private fun frame(text: String): ByteArray {
        val (width, height) = 640 to 480
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // At 640x480 the buffer is 460,800 bytes: 307,200 luma bytes set to -1 (255, white), then
        // chroma bytes at -128 (128, neutral). The 400x400 code is drawn black at x+120 and y+40,
        // centred since (640-400)/2 is 120 and (480-400)/2 is 40.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
        for (y in 0 until code.height) for (x in 0 until code.width) {
            if (code[x, y]) frame[(y + 40) * width + x + 120] = 0
        }
        return frame
    }

    private fun scan(text: String) {
        host.click("Scan QR to Start")
        host.waitFor("camera") { CapturingCamera.last != null }
        shadowOf(CapturingCamera.last!!).invokePreviewCallback(frame(text))
        host.settle()
    }

    @Test
    fun scansThePairingCode() {
        val activity = host.launch()
        host.click("Scan QR to Start")
        // Robolectric records the permission request; the test denies it and delivers the result
        // itself.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        host.waitFor("camera refused") { host.shows("The camera is needed to scan the pairing QR code.") }
        host.click("Cancel")
        host.waitFor("connect screen") { host.shows("Scan QR to Start") }

        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        scan("https://example.com/menu")
        host.waitFor("unrecognized") { host.shows("Unrecognized pairing QR code") }

        // Reset so the wait in scan sees the camera opened for this scan, not the earlier one.
        CapturingCamera.last = null
        scan(bridge.pairPayload)
        host.waitFor("paired and connected") { BridgeConnectionManager.connectionStatus.value == ConnectionStatus.CONNECTED }
    }
}
