/*
 * Shadows Robolectric's camera so a test can reach the camera that last got a non-null preview
 * callback and push frames through its shadow.
 */
package com.pelnonia.app

import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

/** Test helper: Robolectric's camera, remembering the camera that took a preview callback last. */
@Suppress("DEPRECATION")
@Implements(Camera::class)
class CapturingCamera : ShadowCamera() {
    companion object {
        @Volatile
        var last: Camera? = null
    }

    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun setPreviewCallback(callback: Camera.PreviewCallback?) {
        super.setPreviewCallback(callback)
        // Null callbacks leave last unchanged, so a test resets it to null itself before waiting
        // for a new camera.
        if (callback != null) last = camera
    }
}
