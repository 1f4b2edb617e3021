/*
 * Approval request where only title is required; every other field defaults to null or an empty
 * action list.
 */
package com.pelnonia.app.data

data class PendingApproval(
    val title: String,
    val toolSummary: String? = null,
    val command: String? = null,
    val approvalReason: String? = null,
    val actions: List<ApprovalAction> = emptyList(),
    val kind: String? = null,
    val messageId: String? = null,
)
