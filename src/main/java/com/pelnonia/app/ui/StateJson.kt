/*
 * Turns a CursorState into text in three ways: a fingerprint string, a full JSON export, and a
 * size-bounded JSON payload for the WebView. Both JSON paths share stateToJsonObject, which calls
 * small per-type helpers that map each nested data class to a JSONObject and leave out optional
 * fields that are null. The WebView path first trims the message list with messagesForWebView,
 * then picks which of the kept messages may carry inline image data with messagesWithInlineImages.
 * The fingerprint records message text only by length and hashCode and cuts long strings to 80
 * characters, so it stays far smaller than the JSON.
 */
package com.pelnonia.app.ui

import com.pelnonia.app.data.ApprovalAction
import com.pelnonia.app.data.ChatImage
import com.pelnonia.app.data.ChatMessage
import com.pelnonia.app.data.ChatSession
import com.pelnonia.app.data.CursorState
import com.pelnonia.app.data.CursorWindow
import com.pelnonia.app.data.FilesChangedFile
import com.pelnonia.app.data.FilesChangedSummary
import com.pelnonia.app.data.FollowUpQueue
import com.pelnonia.app.data.FollowUpQueueItem
import com.pelnonia.app.data.FollowUpQueueOption
import com.pelnonia.app.data.PendingApproval
import com.pelnonia.app.data.RunningActivity
import com.pelnonia.app.data.RunningTool
import com.pelnonia.app.data.SidebarSection
import org.json.JSONArray
import org.json.JSONObject

/** Cap message count sent to the WebView */
private const val WEBVIEW_MESSAGE_LIMIT = 80

/** Cap approximate rendered text size for the WebView bridge payload */
private const val WEBVIEW_TEXT_BUDGET = 400_000

/** Cap inline image data size sent to the WebView */
private const val WEBVIEW_IMAGE_BUDGET = 600_000

/**
 * Fields are joined with '|', and each StringBuilder.append of a null String? writes "null". A
 * state with no pending approval therefore still adds a fixed "null|null|" segment.
 */
fun cursorStateFingerprint(state: CursorState): String {
    // A message adds its index, id, type, text length and hash, html length, image count, relative
    // time and changed-file stats, but never its full text. Two texts with equal length and
    // hashCode give the same segment.
    val msgPart = state.messages.joinToString("|") { m ->
        "${m.messageIndex ?: ""}:${m.id}:${m.type}:${m.text.length}:${m.text.hashCode()}:${(m.html?.length ?: 0)}:${m.images.size}:${m.relativeTime ?: ""}:${m.filesChanged?.count ?: 0}:${m.filesChanged?.files?.joinToString(",") { "${it.name}:${it.additions}:${it.deletions}" } ?: ""}"
    }
    return buildString {
        append(state.connected); append('|')
        append(state.activeChatTab); append('|')
        append(state.activeWindowId); append('|')
        append(state.pendingApprovalCount); append('|')
        append(state.pendingApproval?.title); append('|')
        // Only the first 80 characters of the command are used, so edits beyond that point leave
        // the fingerprint unchanged.
        append(state.pendingApproval?.command?.take(80)); append('|')
        append(state.workingCount); append('|')
        append(state.terminalCount); append('|')
        append(state.agentStatus); append('|')
        append(state.agentActivityText); append('|')
        append(state.runningActivity?.label); append('|')
        append(state.runningActivity?.detail); append('|')
        // A null running activity adds an empty string here; each tool is listed as id:type:label.
        append(state.runningActivity?.tools?.joinToString(",") {
            "${it.id}:${it.type}:${it.label}"
        } ?: "")
        append('|'); append(state.mode)
        append('|'); append(state.model)
        append('|'); append(state.generation)
        append('|'); append(msgPart)
        append('|'); append(state.chatTabs.joinToString(","))
        append('|')
        // Session previews are cut to 80 characters, and a null preview counts as empty.
        append(state.chatSessions.joinToString(",") { s ->
            "${s.id}:${s.title}:${s.isActive}:${s.preview.orEmpty().take(80)}"
        })
        append('|')
        append(state.windows.joinToString(",") { "${it.id}:${it.workspaceName}" })
        append('|')
        append(state.sidebarSections.joinToString("|") { sec ->
            "${sec.id}:${sec.name}:${sec.type}:${sec.expanded}:" +
                sec.chats.joinToString(",") { c ->
                    "${c.id}:${c.title}:${c.isActive}:${c.preview.orEmpty().take(80)}"
                }
        })
        append('|'); append(state.workspacePath)
        append('|'); append(state.followUpQueue?.count ?: 0)
        // Queued follow-ups add only their id and text length, so a same-length edit to an item's
        // text does not change this part.
        append('|'); append(state.followUpQueue?.items?.joinToString(",") { "${it.id}:${it.text.length}" } ?: "")
    }
}

/**
 * The full export keeps every message and all inline image data.
 */
fun cursorStateToJson(state: CursorState): String =
    stateToJsonObject(state, includeAllMessages = true).toString()

/** Bounded payload for WebView. */
fun cursorStateToJsonForWebView(state: CursorState): String =
    stateToJsonObject(state, includeAllMessages = false).toString()

/**
 * Walks from newest to oldest and stops at 80 messages or once the running text-plus-html total
 * passes 400,000. The first (newest) message is always kept, even if it alone is over the budget.
 * Example: with three 150,000-character messages, the total reaches 300,000 after two; the third
 * makes it 450,000, so only the two newest are kept.
 */
private fun messagesForWebView(all: List<ChatMessage>): List<ChatMessage> {
    var textUsed = 0
    val kept = ArrayList<ChatMessage>(WEBVIEW_MESSAGE_LIMIT)
    for (m in all.asReversed()) {
        if (kept.size >= WEBVIEW_MESSAGE_LIMIT) break
        // The length is added before the budget check, so the message that crosses the limit is
        // counted but never added.
        textUsed += m.text.length + (m.html?.length ?: 0)
        if (textUsed > WEBVIEW_TEXT_BUDGET && kept.isNotEmpty()) break
        kept.add(m)
    }
    // The list was built newest-first, so it is reversed back to chronological order.
    kept.reverse()
    return kept
}

/** Newest messages get their image data inlined first, until the budget runs out. */
private fun messagesWithInlineImages(messages: List<ChatMessage>, budget: Int): Set<String> {
    var remaining = budget
    val allowed = HashSet<String>()
    // Uses continue rather than break, so a message too costly for the remaining budget is skipped
    // while smaller, older ones can still fit. Example: with a 600,000 budget and image costs of
    // 500,000, 200,000 and 50,000 from newest down, the first and third are allowed and 50,000 is
    // left.
    for (m in messages.asReversed()) {
        val cost = m.images.sumOf { it.data?.length ?: 0 }
        // Messages with no image data cost nothing and are left out of the set; their images need
        // no inline data anyway.
        if (cost == 0 || cost > remaining) continue
        remaining -= cost
        allowed.add(m.id)
    }
    return allowed
}

private fun stateToJsonObject(state: CursorState, includeAllMessages: Boolean): JSONObject {
    val messages = if (includeAllMessages) state.messages else messagesForWebView(state.messages)
    // A null set means there is no image limit, and the elvis operator below then includes inline
    // data for every message.
    val inlineImageIds = if (includeAllMessages) null else messagesWithInlineImages(messages, WEBVIEW_IMAGE_BUDGET)
    return JSONObject().apply {
        put("connected", state.connected)
        put("agentStatus", state.agentStatus)
        // Optional fields are left out instead of being written as JSON null, so readers must test
        // whether each key exists.
        state.agentActivityText?.let { put("agentActivityText", it) }
        state.runningActivity?.let { put("runningActivity", runningActivityToJson(it)) }
        state.mode?.let { put("mode", it) }
        state.model?.let { put("model", it) }
        put("messages", JSONArray().apply {
            messages.forEach { m ->
                put(messageToJson(m, includeInlineImages = inlineImageIds?.contains(m.id) ?: true))
            }
        })
        // The tab list is passed straight to the JSONArray collection constructor, so each tab
        // becomes one element.
        put("chatTabs", JSONArray(state.chatTabs))
        put("chatSessions", JSONArray().apply { state.chatSessions.forEach { put(sessionToJson(it)) } })
        state.activeChatTab?.let { put("activeChatTab", it) }
        put("windows", JSONArray().apply { state.windows.forEach { put(windowToJson(it)) } })
        state.activeWindowId?.let { put("activeWindowId", it) }
        put("pendingApprovalCount", state.pendingApprovalCount)
        state.pendingApproval?.let { put("pendingApproval", pendingApprovalToJson(it)) }
        put("workingCount", state.workingCount)
        put("terminalCount", state.terminalCount)
        put("generation", state.generation)
        put("sidebarSections", JSONArray().apply { state.sidebarSections.forEach { put(sectionToJson(it)) } })
        state.workspacePath?.let { put("workspacePath", it) }
        state.followUpQueue?.let { put("followUpQueue", followUpQueueToJson(it)) }
    }
}

private fun runningActivityToJson(a: RunningActivity) = JSONObject().apply {
    put("label", a.label)
    a.detail?.let { put("detail", it) }
    a.type?.let { put("type", it) }
    // Tools are always written as an array, even when the list is empty.
    put("tools", JSONArray().apply { a.tools.forEach { put(runningToolToJson(it)) } })
}

private fun runningToolToJson(t: RunningTool) = JSONObject().apply {
    put("id", t.id)
    put("type", t.type)
    put("label", t.label)
    t.detail?.let { put("detail", it) }
    t.command?.let { put("command", it) }
}

private fun followUpQueueToJson(q: FollowUpQueue) = JSONObject().apply {
    put("count", q.count)
    q.headerAction?.let { put("headerAction", it) }
    q.hint?.let { put("hint", it) }
    // Items and options are always written as arrays, which may be empty.
    put("items", JSONArray().apply { q.items.forEach { put(followUpQueueItemToJson(it)) } })
    put("options", JSONArray().apply { q.options.forEach { put(followUpQueueOptionToJson(it)) } })
}

private fun followUpQueueItemToJson(i: FollowUpQueueItem) = JSONObject().apply {
    put("id", i.id)
    put("index", i.index)
    put("text", i.text)
}

private fun followUpQueueOptionToJson(o: FollowUpQueueOption) = JSONObject().apply {
    put("id", o.id)
    put("label", o.label)
}

private fun sectionToJson(s: SidebarSection) = JSONObject().apply {
    put("id", s.id)
    put("name", s.name)
    put("type", s.type)
    put("expanded", s.expanded)
    // Sidebar chats use the same shape as the top-level chatSessions entries.
    put("chats", JSONArray().apply { s.chats.forEach { put(sessionToJson(it)) } })
}

private fun messageToJson(m: ChatMessage, includeInlineImages: Boolean) = JSONObject().apply {
    put("id", m.id)
    put("type", m.type)
    put("text", m.text)
    m.html?.let { put("html", it) }
    m.toolName?.let { put("toolName", it) }
    m.toolSummary?.let { put("toolSummary", it) }
    m.command?.let { put("command", it) }
    m.approvalReason?.let { put("approvalReason", it) }
    m.messageIndex?.let { put("messageIndex", it) }
    m.relativeTime?.let { put("relativeTime", it) }
    m.timestamp?.let { put("timestamp", it) }
    m.filesChanged?.let { put("filesChanged", filesChangedToJson(it)) }
    // hasApproval is written only when it is true, and approvals only when the list is non-empty,
    // which keeps each message object small.
    if (m.hasApproval) put("hasApproval", true)
    if (m.approvals.isNotEmpty()) put("approvals", JSONArray().apply {
        m.approvals.forEach { put(approvalActionToJson(it)) }
    })
    // The images key is present only when the message has images.
    if (m.images.isNotEmpty()) {
        put("images", JSONArray().apply {
            m.images.forEach {
                put(chatImageToJson(it, includeInlineData = includeInlineImages))
            }
        })
    }
}

private fun filesChangedToJson(s: FilesChangedSummary) = JSONObject().apply {
    put("count", s.count)
    // hasReview appears only when it is true.
    if (s.hasReview) put("hasReview", true)
    put("files", JSONArray().apply {
        s.files.forEach { put(filesChangedFileToJson(it)) }
    })
}

private fun filesChangedFileToJson(f: FilesChangedFile) = JSONObject().apply {
    put("name", f.name)
    f.language?.let { put("language", it) }
    // Additions and deletions are omitted when they are unknown (null), rather than written as
    // zero.
    f.additions?.let { put("additions", it) }
    f.deletions?.let { put("deletions", it) }
}

private fun approvalActionToJson(a: ApprovalAction) = JSONObject().apply {
    put("label", a.label)
    put("type", a.type)
}

private fun pendingApprovalToJson(p: PendingApproval) = JSONObject().apply {
    put("title", p.title)
    p.toolSummary?.let { put("toolSummary", it) }
    p.command?.let { put("command", it) }
    p.approvalReason?.let { put("approvalReason", it) }
    p.kind?.let { put("kind", it) }
    p.messageId?.let { put("messageId", it) }
    // Actions are always present as an array, reusing the same label/type shape as message
    // approvals.
    put("actions", JSONArray().apply { p.actions.forEach { put(approvalActionToJson(it)) } })
}

private fun chatImageToJson(img: ChatImage, includeInlineData: Boolean) = JSONObject().apply {
    img.url?.let { put("url", it) }
    img.name?.let { put("name", it) }
    img.mime?.let { put("mime", it) }
    // When inline data is left out, url, name and mime are still written, so the image can still
    // be referenced without its data.
    if (includeInlineData) {
        img.data?.let { put("data", it) }
    }
}

private fun sessionToJson(s: ChatSession) = JSONObject().apply {
    put("id", s.id)
    put("title", s.title)
    put("isActive", s.isActive)
    // A null preview is omitted, while id, title and isActive are always written.
    s.preview?.let { put("preview", it) }
}

private fun windowToJson(w: CursorWindow) = JSONObject().apply {
    put("id", w.id)
    put("title", w.title)
    put("workspaceName", w.workspaceName)
    put("url", w.url)
}
