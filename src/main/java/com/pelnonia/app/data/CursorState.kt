/*
 * Read-only snapshot of connection, agent, chat, sidebar, window and approval state. Every field
 * has a default, so CursorState() alone is a disconnected state with no messages, windows or
 * pending approval.
 */
package com.pelnonia.app.data

/**
 * As a data class, it is updated through copy(), and equals compares every field, including
 * generation and each full list.
 */
data class CursorState(
    val connected: Boolean = false,
    val agentStatus: String = "disconnected",
    val agentActivityText: String? = null,
    val runningActivity: RunningActivity? = null,
    val mode: String? = null,
    val model: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val chatTabs: List<String> = emptyList(),
    val chatSessions: List<ChatSession> = emptyList(),
    val sidebarSections: List<SidebarSection> = emptyList(),
    val followUpQueue: FollowUpQueue? = null,
    val workspacePath: String? = null,
    val activeChatTab: String? = null,
    /** One entry per Cursor window. */
    val windows: List<CursorWindow> = emptyList(),
    val activeWindowId: String? = null,
    val pendingApprovalCount: Int = 0,
    /** A pending tool approval, if any. */
    val pendingApproval: PendingApproval? = null,
    val workingCount: Int = 0,
    val terminalCount: Int = 0,
    val generation: Long = 0,
)
