package com.pelnonia.app

/** "Dikkat gerekiyor" olay bilgisi */
data class AttentionEvent(
    val reason: String,
    val pendingApprovalCount: Int,
    val agentActivityText: String?,
    val workspaceName: String?,
    val title: String? = null,
    val toolSummary: String? = null,
    val command: String? = null,
    val approvalReason: String? = null,
    val approveLabel: String? = null,
    val rejectLabel: String? = null,
    val alwaysLabel: String? = null
)
