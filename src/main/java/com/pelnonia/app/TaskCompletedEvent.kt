package com.pelnonia.app

/** "Görev tamamlandı" olay bilgisi */
data class TaskCompletedEvent(
    val workspaceName: String?,
    val chatTitle: String?,
)
