package com.pelnonia.app.ui

import com.pelnonia.app.update.UpdateInfo

/** What the update banner shows. */
sealed interface AppUpdateUiState {
    data object Idle : AppUpdateUiState
    data object Checking : AppUpdateUiState
    data object UpToDate : AppUpdateUiState
    data class Available(val info: UpdateInfo) : AppUpdateUiState
    data class Downloading(val info: UpdateInfo, val progress: Int) : AppUpdateUiState
    data class ReadyToInstall(val info: UpdateInfo) : AppUpdateUiState
    data class Error(val message: String) : AppUpdateUiState
}
