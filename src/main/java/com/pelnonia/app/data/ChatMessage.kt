/*
 * Immutable record of one chat entry. Only id and type are required. Every other field defaults to
 * an empty string, null, false or an empty list, so callers can set just the fields a message
 * uses. Data class equality compares all fields, including both lists.
 */
package com.pelnonia.app.data

data class ChatMessage(
    val id: String,
    val type: String,
    val text: String = "",
    val html: String? = null,
    val toolName: String? = null,
    val toolSummary: String? = null,
    val command: String? = null,
    val approvalReason: String? = null,
    val hasApproval: Boolean = false,
    val approvals: List<ApprovalAction> = emptyList(),
    val messageIndex: Int? = null,
    val images: List<ChatImage> = emptyList(),
    val relativeTime: String? = null,
    val timestamp: Long? = null,
    val filesChanged: FilesChangedSummary? = null
)
