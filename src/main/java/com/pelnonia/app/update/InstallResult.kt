package com.pelnonia.app.update

import android.content.Intent

sealed interface InstallResult {
    /** The system installer was started on the APK. */
    data object Started : InstallResult
    /** The app may not install packages yet; the intent opens the settings screen that allows it. */
    data class NeedsPermission(val settingsIntent: Intent) : InstallResult
    data class Failed(val message: String) : InstallResult
}
