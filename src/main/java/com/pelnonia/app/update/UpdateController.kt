/*
 * Runs the app's update cycle: it checks for a new version, downloads the APK with progress, and
 * hands the file to the installer, publishing each step through a StateFlow for the UI. Two check
 * paths (checkForUpdates and checkForUpdateJson) call AppUpdateManager and store any found
 * UpdateInfo in lastUpdateInfo. The download paths (downloadUpdate and downloadAndNotifyJs) read
 * that info, emit Downloading percentages and store the finished file in pendingApkFile.
 * installPendingUpdate works only after a download has succeeded, and the JS bridge methods report
 * through JSON strings and callbacks.
 */
package com.pelnonia.app.update

import android.content.Context
import android.content.Intent
import com.pelnonia.app.data.SettingsRepository
import com.pelnonia.app.notifications.NotificationHelper
import com.pelnonia.app.ui.AppUpdateUiState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Singleton that coordinates auto-update state across the app.
 */
object UpdateController {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones; Main is only
     * the default, since most launches here switch to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Only this object writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
    val state: StateFlow<AppUpdateUiState> = _state.asStateFlow()

    /**
     * Set by either check path and by downloadUpdate; downloadUpdate falls back to it when called
     * without info, and downloadAndNotifyJs depends on it alone.
     */
    private var lastUpdateInfo: UpdateInfo? = null
    private var pendingApkFile: File? = null

    /** Callback invoked with the settings intent when install permission is needed. */
    var onInstallNeedsPermission: ((Intent) -> Unit)? = null

    /**
     * Whether auto-update is enabled (reads from repository, blocking).
     */
    fun isAutoUpdateEnabled(context: Context): Boolean = runBlocking {
        // runBlocking blocks the calling thread until the settings flow emits its first value.
        SettingsRepository(context.applicationContext).autoUpdateEnabled.first()
    }

    fun setAutoUpdateEnabled(context: Context, enabled: Boolean) {
        // The write runs in a launched coroutine, so this returns before the setting is saved.
        scope.launch {
            SettingsRepository(context.applicationContext).setAutoUpdateEnabled(enabled)
        }
    }

    /**
     * Check for updates and auto-download if enabled.
     */
    fun checkForUpdates(context: Context, force: Boolean = false, manual: Boolean = false) {
        scope.launch(Dispatchers.IO) {
            if (manual) {
                _state.value = AppUpdateUiState.Checking
            }

            val autoEnabled = SettingsRepository(context.applicationContext)
                .autoUpdateEnabled.first()

            // Example: manual with auto-update off and Available shows the Available state without
            // downloading; with auto-update on, it downloads whether manual or not; a background
            // check with auto-update off only records the info and leaves state untouched.
            when (val result = AppUpdateManager.checkForUpdate(context, force = force)) {
                is UpdateCheckResult.Available -> {
                    lastUpdateInfo = result.info
                    if (autoEnabled || manual) {
                        if (manual && !autoEnabled) {
                            _state.value = AppUpdateUiState.Available(result.info)
                        } else {
                            downloadUpdate(context, result.info)
                        }
                    }
                }
                is UpdateCheckResult.UpToDate -> {
                    if (manual) _state.value = AppUpdateUiState.UpToDate
                }
                is UpdateCheckResult.Failed -> {
                    // Failures stay silent only for background checks when auto-update is off.
                    if (manual || autoEnabled) {
                        _state.value = AppUpdateUiState.Error(result.message)
                    }
                }
                is UpdateCheckResult.Skipped -> {
                    // Skipped resets a manual check's Checking state back to Idle.
                    if (manual) _state.value = AppUpdateUiState.Idle
                }
            }
        }
    }

    /**
     * Download the available update APK.
     */
    fun downloadUpdate(context: Context, info: UpdateInfo? = null) {
        // With no argument and no earlier check result, this returns without any state change.
        val updateInfo = info ?: lastUpdateInfo ?: return
        lastUpdateInfo = updateInfo

        scope.launch(Dispatchers.IO) {
            // Progress starts at 0 before the first callback, so the UI switches to downloading at
            // once.
            _state.value = AppUpdateUiState.Downloading(updateInfo, 0)

            val result = AppUpdateManager.downloadApk(
                context = context,
                info = updateInfo,
                onProgress = { percent ->
                    _state.value = AppUpdateUiState.Downloading(updateInfo, percent)
                }
            )

            result.fold(
                onSuccess = { file ->
                    pendingApkFile = file
                    _state.value = AppUpdateUiState.ReadyToInstall(updateInfo)
                    // Show a notification so the user knows an update is ready
                    NotificationHelper(context).showUpdateReadyNotification(updateInfo.versionName)
                },
                onFailure = { error ->
                    _state.value = AppUpdateUiState.Error(
                        error.message ?: "Download failed"
                    )
                }
            )
        }
    }

    /**
     * Install the pending update APK.
     */
    fun installPendingUpdate(context: Context): InstallResult? {
        // Returns null, with state unchanged, until a download has succeeded.
        val file = pendingApkFile ?: return null
        val result = AppUpdateManager.installApk(context, file)

        when (result) {
            is InstallResult.NeedsPermission -> {
                // If no callback is registered, the permission intent is dropped and only the
                // result reaches the caller; success and other results leave state as it is.
                onInstallNeedsPermission?.invoke(result.settingsIntent)
            }
            is InstallResult.Failed -> {
                _state.value = AppUpdateUiState.Error(result.message)
            }
            else -> {}
        }
        return result
    }

    /** Reset state to Idle unless a download is in progress. */
    fun dismissUpdate() {
        // Ignored mid-download because the next progress callback would overwrite Idle anyway.
        if (_state.value is AppUpdateUiState.Downloading) return
        _state.value = AppUpdateUiState.Idle
    }

    /**
     * For JS bridge: check for updates and return JSON result.
     * Does not auto-download.
     */
    suspend fun checkForUpdateJson(context: Context): String = withContext(Dispatchers.IO) {
        // Always forced, and unlike checkForUpdates it never touches the state flow; it only
        // records lastUpdateInfo for downloadAndNotifyJs.
        val result = AppUpdateManager.checkForUpdate(context, force = true)
        // Skipped is reported to JS exactly like uptodate, with the installed version name.
        when (result) {
            is UpdateCheckResult.Available -> {
                // Null release notes become an empty string, and JSONObject.quote supplies the
                // surrounding quotes and escaping.
                lastUpdateInfo = result.info
                """{"status":"available","version":"${result.info.versionName}",""" +
                """"versionCode":${result.info.versionCode},""" +
                """"releaseNotes":${JSONObject.quote(result.info.releaseNotes ?: "")}}"""
            }
            is UpdateCheckResult.UpToDate ->
                """{"status":"uptodate","version":"${AppUpdateManager.currentVersionName(context)}"}"""
            is UpdateCheckResult.Failed ->
                """{"status":"error","message":${JSONObject.quote(result.message)}}"""
            is UpdateCheckResult.Skipped ->
                """{"status":"uptodate","version":"${AppUpdateManager.currentVersionName(context)}"}"""
        }
    }

    /**
     * For JS bridge: download the last available update and report progress.
     */
    fun downloadAndNotifyJs(
        context: Context,
        onProgress: (Int) -> Unit,
        onComplete: (String) -> Unit
    ) {
        // Requires an earlier check that found an update; otherwise the error JSON is delivered at
        // once on the caller's thread.
        val info = lastUpdateInfo
        if (info == null) {
            onComplete("""{"status":"error","message":"No update info"}""")
            return
        }
        scope.launch(Dispatchers.IO) {
            _state.value = AppUpdateUiState.Downloading(info, 0)
            val result = AppUpdateManager.downloadApk(context, info) { percent ->
                _state.value = AppUpdateUiState.Downloading(info, percent)
                // State is updated on the IO thread, but each percent is forwarded to the JS
                // callback on Main through its own launch.
                scope.launch(Dispatchers.Main) { onProgress(percent) }
            }
            result.fold(
                onSuccess = { file ->
                    pendingApkFile = file
                    _state.value = AppUpdateUiState.ReadyToInstall(info)
                    NotificationHelper(context).showUpdateReadyNotification(info.versionName)
                    scope.launch(Dispatchers.Main) {
                        // Example result: version 2.1 produces {"status":"ready","version":"2.1"}.
                        onComplete("""{"status":"ready","version":"${info.versionName}"}""")
                    }
                },
                onFailure = { error ->
                    _state.value = AppUpdateUiState.Error(error.message ?: "Download failed")
                    scope.launch(Dispatchers.Main) {
                        onComplete(
                            """{"status":"error","message":${JSONObject.quote(error.message ?: "Download failed")}}"""
                        )
                    }
                }
            )
        }
    }
}
