package com.pelnonia.app.update

sealed interface UpdateCheckResult {
    data class Available(val info: UpdateInfo) : UpdateCheckResult
    data object UpToDate : UpdateCheckResult
    data class Failed(val message: String) : UpdateCheckResult
    /** No PC is paired, or the last check was too recent. */
    data object Skipped : UpdateCheckResult
}
