/*
 * Keeps one Socket.IO connection to a bridge server, turns its JSON events into CursorState
 * snapshots and sends command events. connect() registers all event handlers and then opens the
 * socket. A "state:full" event replaces the cached currentState. A "state:patch" event is first
 * parsed against currentState, then merged into it by mergeState, and the result is passed to
 * onStateUpdate. Sidebar workspace names are resolved from section names, windows and
 * workspacePath both when a state is parsed and when a patch is merged. Each command goes through
 * emitCommand, which fails at once unless connect() has produced a connected socket.
 */
package com.pelnonia.app.network

import com.pelnonia.app.AttentionEvent
import com.pelnonia.app.TaskCompletedEvent
import com.pelnonia.app.data.ApprovalAction
import com.pelnonia.app.data.ChatImage
import com.pelnonia.app.data.ChatMessage
import com.pelnonia.app.data.ChatSession
import com.pelnonia.app.data.ConnectionStatus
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
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The callbacks are called from inside the socket event handlers registered in connect(), and from
 * connect() itself when setup throws. The three optional ones default to doing nothing.
 */
class BridgeClient(
    private val onStatusChange: (ConnectionStatus, String?) -> Unit,
    private val onStateUpdate: (CursorState) -> Unit,
    private val onError: (String) -> Unit,
    private val onAttentionRequired: (AttentionEvent) -> Unit = {},
    private val onAttentionCleared: () -> Unit = {},
    private val onTaskCompleted: (TaskCompletedEvent) -> Unit = {},
) {
    // Null until connect() builds a socket, and set back to null by disconnect(). emitCommand
    // reads it to decide whether a command can be sent.
    private var socket: Socket? = null

    // Calls disconnect() first, so the handlers of any earlier socket are removed and currentState
    // is reset before new events arrive. The status is reported as CONNECTING before the socket
    // exists. If setup throws, for example when URI.create rejects the normalized URL, the error
    // goes to both callbacks. A null exception message reaches onStatusChange as null but reaches
    // onError as "Failed to connect".
    fun connect(serverUrl: String, authToken: String) {
        disconnect()
        onStatusChange(ConnectionStatus.CONNECTING, null)

        try {
            val normalizedUrl = normalizeUrl(serverUrl)
            val token = authToken.trim()

            // forceNew gives each connect a fresh manager. Reconnection is effectively unlimited,
            // with delays between 1 s and 10 s and a 20 s connection timeout. The trimmed token is
            // sent in the handshake auth map. Polling is listed before websocket.
            val options = IO.Options().apply {
                forceNew = true
                reconnection = true
                reconnectionAttempts = Int.MAX_VALUE
                reconnectionDelay = 1000
                reconnectionDelayMax = 10000
                timeout = 20000
                auth = mapOf("token" to token)
                transports = arrayOf("polling", "websocket")
            }

            val uri = URI.create(normalizedUrl)
            socket = IO.socket(uri, options).apply {
                on(Socket.EVENT_CONNECT) {
                    onStatusChange(ConnectionStatus.CONNECTED, null)
                }

                // Any disconnect reason other than the two below is reported as CONNECTING with
                // "Reconnecting...", because reconnection is enabled and the library will retry.
                on(Socket.EVENT_DISCONNECT) { args ->
                    // `io client disconnect` means the socket was closed on our side, and after
                    // `io server disconnect` the library does not reconnect by itself.
                    val reason = args.firstOrNull()?.toString().orEmpty()
                    if (reason == "io client disconnect" || reason == "io server disconnect") {
                        onStatusChange(ConnectionStatus.DISCONNECTED, null)
                    } else {
                        onStatusChange(ConnectionStatus.CONNECTING, "Reconnecting...")
                    }
                }

                // The first handler argument, often an exception or error object, is turned into
                // text with toString and reported both as an ERROR status and through onError.
                on(Socket.EVENT_CONNECT_ERROR) { args ->
                    val msg = args.firstOrNull()?.toString() ?: "Connection failed"
                    onStatusChange(ConnectionStatus.ERROR, msg)
                    onError(msg)
                }

                // A payload that is not a JSONObject is dropped without any callback. Otherwise
                // the parsed state fully replaces currentState, and absent keys take defaults
                // rather than old values.
                on("state:full") { args ->
                    parseState(args.firstOrNull())?.let { state ->
                        currentState = state
                        onStateUpdate(state)
                    }
                }

                // currentState must be assigned before onStateUpdate, because parsePatch reads
                // currentState for every absent key and the next patch builds on this result.
                on("state:patch") { args ->
                    parsePatch(args.firstOrNull())?.let { patch ->
                        currentState = mergeState(currentState, patch)
                        onStateUpdate(currentState)
                    }
                }

                // Attention and task events go straight to their callbacks and never change
                // currentState.
                on("attention:required") { args ->
                    parseAttention(args.firstOrNull())?.let(onAttentionRequired)
                }

                on("attention:cleared") {
                    onAttentionCleared()
                }

                on("task:completed") { args ->
                    parseTaskCompleted(args.firstOrNull())?.let(onTaskCompleted)
                }

                // Opening the socket happens only after every handler is registered, so early
                // events such as the first "state:full" are not missed.
                connect()
            }
        } catch (e: Exception) {
            onStatusChange(ConnectionStatus.ERROR, e.message)
            onError(e.message ?: "Failed to connect")
        }
    }

    // off() removes every listener before disconnect(), so the EVENT_DISCONNECT handler does not
    // run and no DISCONNECTED status is reported for this call. Resetting currentState stops a
    // later patch from merging into data from an old session.
    fun disconnect() {
        socket?.off()
        socket?.disconnect()
        socket = null
        currentState = CursorState(connected = false)
    }

    // "images" and "delivery" are put in the payload only when they are non-null, so the server
    // sees the key as absent rather than null.
    fun sendMessage(
        text: String,
        images: JSONArray? = null,
        delivery: String? = null,
        callback: ((Boolean, String?) -> Unit)? = null,
    ) {
        val payload = JSONObject().apply {
            put("text", text)
            images?.let { put("images", it) }
            delivery?.let { put("delivery", it) }
        }
        emitCommand("command:send_message", payload, callback)
    }

    // Builds the same payload as sendMessage but without "delivery", and emits it as a separate
    // queue command.
    fun queueFollowUp(
        text: String,
        images: JSONArray? = null,
        callback: ((Boolean, String?) -> Unit)? = null,
    ) {
        val payload = JSONObject().apply {
            put("text", text)
            images?.let { put("images", it) }
        }
        emitCommand("command:queue_follow_up", payload, callback)
    }

    // itemIndex is put in the payload only when it is non-null. Otherwise the action is sent
    // without a target item.
    fun followUpAction(
        action: String,
        itemIndex: Int? = null,
        callback: ((Boolean, String?) -> Unit)? = null,
    ) {
        val payload = JSONObject().apply {
            put("action", action)
            itemIndex?.let { put("itemIndex", it) }
        }
        emitCommand("command:follow_up_action", payload, callback)
    }

    // Without a label the payload is an empty object. approve and reject differ only in the event
    // name.
    fun approve(label: String? = null, callback: ((Boolean, String?) -> Unit)? = null) {
        val payload = JSONObject().apply {
            label?.let { put("label", it) }
        }
        emitCommand("command:approve", payload, callback)
    }

    fun reject(label: String? = null, callback: ((Boolean, String?) -> Unit)? = null) {
        val payload = JSONObject().apply {
            label?.let { put("label", it) }
        }
        emitCommand("command:reject", payload, callback)
    }

    fun approveAll(callback: ((Boolean, String?) -> Unit)? = null) {
        emitCommand("command:approve_all", JSONObject(), callback)
    }

    fun switchTab(tabTitle: String, callback: ((Boolean, String?) -> Unit)? = null) {
        emitCommand(
            "command:switch_tab",
            JSONObject().put("tabTitle", tabTitle),
            callback
        )
    }

    fun newChat(callback: ((Boolean, String?) -> Unit)? = null) {
        emitCommand("command:new_chat", JSONObject(), callback)
    }

    // parent is added only when non-null. action and id are always sent.
    fun composerAction(
        action: String,
        id: String,
        parent: String?,
        callback: ((Boolean, String?) -> Unit)? = null,
    ) {
        emitCommand(
            "command:composer_action",
            JSONObject().apply {
                put("action", action)
                put("id", id)
                parent?.let { put("parent", it) }
            },
            callback
        )
    }

    // sectionName is omitted when null, so the action applies with no section key.
    fun sidebarAction(
        action: String,
        sectionName: String?,
        callback: ((Boolean, String?) -> Unit)? = null,
    ) {
        emitCommand(
            "command:sidebar_action",
            JSONObject().apply {
                put("action", action)
                sectionName?.let { put("sectionName", it) }
            },
            callback
        )
    }

    fun switchWindow(windowId: String, callback: ((Boolean, String?) -> Unit)? = null) {
        emitCommand(
            "command:switch_window",
            JSONObject().put("windowId", windowId),
            callback
        )
    }

    // A null or blank chatId is left out, and the chat is then identified only by tabTitle.
    // unpinChat follows the same rule.
    fun pinChat(
        tabTitle: String,
        chatId: String? = null,
        callback: ((Boolean, String?) -> Unit)? = null,
    ) {
        emitCommand(
            "command:pin_chat",
            JSONObject().apply {
                put("tabTitle", tabTitle)
                chatId?.takeIf { it.isNotBlank() }?.let { put("chatId", it) }
            },
            callback
        )
    }

    fun unpinChat(
        tabTitle: String,
        chatId: String? = null,
        callback: ((Boolean, String?) -> Unit)? = null,
    ) {
        emitCommand(
            "command:unpin_chat",
            JSONObject().apply {
                put("tabTitle", tabTitle)
                chatId?.takeIf { it.isNotBlank() }?.let { put("chatId", it) }
            },
            callback
        )
    }

    // Replies come from the server ack. Its first argument must be a JSONObject, and "ok" decides
    // success, so a missing or non-object reply gives (false, null). A blank "error" becomes null.
    // No timeout is set here, so while connected the callback runs only if the server
    // acknowledges. A missing or disconnected socket calls back at once with "Not connected" and
    // emits nothing.
    private fun emitCommand(
        event: String,
        data: JSONObject,
        callback: ((Boolean, String?) -> Unit)?,
    ) {
        val s = socket
        if (s == null || !s.connected()) {
            callback?.invoke(false, "Not connected")
            return
        }
        s.emit(event, data, Ack { args ->
            val result = args.firstOrNull() as? JSONObject
            val ok = result?.optBoolean("ok", false) ?: false
            val error = result?.optString("error")?.takeIf { it.isNotBlank() }
            callback?.invoke(ok, error)
        })
    }

    // Holds the last full or merged state. It starts disconnected and is written only by the state
    // handlers and disconnect().
    private var currentState = CursorState(connected = false)

    private fun normalizeUrl(url: String): String {
        var u = url.trim().removeSuffix("/")
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = "http://$u"
        }
        return u
    }

    // Returns null for any payload that is not a JSONObject, which makes the handler ignore the
    // event.
    private fun parseState(obj: Any?): CursorState? {
        val json = obj as? JSONObject ?: return null
        return jsonToState(json)
    }

    private fun parsePatch(obj: Any?): CursorState? {
        val json = obj as? JSONObject ?: return null
        return jsonToState(json, partial = true)
    }

    // When partial is true, any key absent from the patch takes its value from currentState
    // (runningActivity and pendingApproval only while the patch leaves them current), so the
    // result is already a full state. When it is false, absent keys fall back to fixed
    // defaults. Blank strings count as absent, so a patch cannot clear mode, model, workspacePath
    // or similar fields to null.
    private fun jsonToState(json: JSONObject, partial: Boolean = false): CursorState {
        // Each parsed collection is null when its key is absent or not of the expected JSON type.
        // This lets the fallbacks below tell "absent" apart from "sent empty".
        val messages = json.optJSONArray("messages")?.let { parseMessages(it) }
        val windows = json.optJSONArray("windows")?.let { parseWindows(it) }
        val chatSessions = json.optJSONArray("chatSessions")?.let { parseSessions(it) }
        val sidebarSections = json.optJSONArray("sidebarSections")?.let { parseSidebarSections(it) }
        val followUpQueue = json.optJSONObject("followUpQueue")?.let { parseFollowUpQueue(it) }
        val runningActivity = json.optJSONObject("runningActivity")?.let { parseRunningActivity(it) }

        return normalizeStateSidebar(CursorState(
            connected = when {
                // optBoolean gives false for a present value that is not a boolean.
                json.has("connected") -> json.optBoolean("connected")
                partial -> currentState.connected
                else -> false
            },
            agentStatus = json.optString(
                "agentStatus",
                if (partial) currentState.agentStatus else "disconnected"
            ),
            agentActivityText = json.optString("agentActivityText")
                .ifBlank { null }
                ?: if (partial) currentState.agentActivityText else null,
            runningActivity = when {
                // An absent key keeps the current activity on a patch unless the patch sets a
                // status other than running, an explicit JSON null clears it, and any other value
                // is parsed.
                !json.has("runningActivity") ->
                    if (partial && json.optString("agentStatus").let { it.isBlank() || it == "running" }) {
                        currentState.runningActivity
                    } else {
                        null
                    }
                json.isNull("runningActivity") -> null
                else -> runningActivity
            },
            mode = json.optString("mode").ifBlank { null }
                ?: if (partial) currentState.mode else null,
            model = json.optString("model").ifBlank { null }
                ?: if (partial) currentState.model else null,
            messages = messages ?: if (partial) currentState.messages else emptyList(),
            chatTabs = (json.optJSONArray("chatTabs")?.let { toStringList(it) }
                ?: if (partial) currentState.chatTabs else emptyList()),
            chatSessions = chatSessions
                ?: if (partial) currentState.chatSessions else emptyList(),
            sidebarSections = sidebarSections
                ?: if (partial) currentState.sidebarSections else emptyList(),
            followUpQueue = when {
                // A present followUpQueue key that is JSON null or not an object gives null, which
                // clears the queue on a patch, because mergeState copies this value as is.
                json.has("followUpQueue") -> followUpQueue
                partial -> currentState.followUpQueue
                else -> null
            },
            workspacePath = json.optString("workspacePath").ifBlank { null }
                ?: if (partial) currentState.workspacePath else null,
            activeChatTab = json.optString("activeChatTab").ifBlank { null }
                ?: if (partial) currentState.activeChatTab else null,
            windows = windows ?: if (partial) currentState.windows else emptyList(),
            activeWindowId = json.optString("activeWindowId").ifBlank { null }
                ?: if (partial) currentState.activeWindowId else null,
            pendingApprovalCount = when {
                // Counts use an explicit has() check, so a patch can set a count to 0. A missing
                // key on a full state means 0.
                json.has("pendingApprovalCount") -> json.optInt("pendingApprovalCount")
                partial -> currentState.pendingApprovalCount
                else -> 0
            },
            pendingApproval = when {
                // An explicit null clears the approval, while a value that is not an object also
                // yields null. An absent key keeps the current approval only on a patch that leaves
                // the pending count above 0.
                !json.has("pendingApproval") ->
                    if (partial && json.optInt("pendingApprovalCount", currentState.pendingApprovalCount) != 0) {
                        // Example: current count 2, and a patch with "pendingApprovalCount": 0 and
                        // no pendingApproval key. optInt reads 0, so the approval is dropped. With
                        // no count key, the current count 2 is used and the approval is kept.
                        currentState.pendingApproval
                    } else {
                        null
                    }
                json.isNull("pendingApproval") -> null
                else -> json.optJSONObject("pendingApproval")?.let { parsePendingApproval(it) }
            },
            workingCount = when {
                json.has("workingCount") -> json.optInt("workingCount")
                partial -> currentState.workingCount
                else -> 0
            },
            terminalCount = when {
                json.has("terminalCount") -> json.optInt("terminalCount")
                partial -> currentState.terminalCount
                else -> 0
            },
            generation = when {
                // Generation is a Long. A patch without it reuses the current generation, which
                // lets mergeState compare the two values.
                json.has("generation") -> json.optLong("generation")
                partial -> currentState.generation
                else -> 0L
            },
        ))
    }

    // Fills in readable names for workspace sections in a freshly parsed state. Both full states
    // and patches pass through here before mergeState.
    private fun normalizeStateSidebar(state: CursorState): CursorState {
        val sections = applyWorkspaceSectionNames(
            state.sidebarSections,
            state.windows,
            state.workspacePath
        )
        return if (sections === state.sidebarSections) state
        else state.copy(sidebarSections = sections)
    }

    // By this point the patch already holds currentState values for every absent key, so most
    // fallbacks here act only on values the patch sent empty or null.
    private fun mergeState(current: CursorState, patch: CursorState): CursorState {
        // An empty message list is accepted only when the generation changed. Example: current
        // generation 5 with ten messages and a patch with "messages": [] and generation 6 gives an
        // empty list. The same patch with generation 5 keeps the ten messages.
        val messages = when {
            patch.messages.isNotEmpty() -> patch.messages
            patch.generation != current.generation -> patch.messages
            else -> current.messages
        }

        // Sections are merged by id or name first, then names are resolved again against the
        // merged windows and workspacePath.
        val sidebarSections = mergeSidebarSections(current.sidebarSections, patch.sidebarSections)
        val windows = patch.windows.ifEmpty { current.windows }

        // Counts and connected are taken from the patch as is. Empty lists and null strings from
        // the patch fall back to current values.
        return current.copy(
            connected = patch.connected,
            agentStatus = patch.agentStatus.ifBlank { current.agentStatus },
            agentActivityText = patch.agentActivityText ?: current.agentActivityText,
            // The partial parse has already kept or dropped the current activity, so an explicit
            // null in the patch clears it.
            runningActivity = patch.runningActivity,
            mode = patch.mode ?: current.mode,
            model = patch.model ?: current.model,
            messages = messages,
            chatTabs = patch.chatTabs.ifEmpty { current.chatTabs },
            chatSessions = patch.chatSessions.ifEmpty { current.chatSessions },
            sidebarSections = applyWorkspaceSectionNames(
                sidebarSections,
                windows,
                patch.workspacePath ?: current.workspacePath
            ),
            followUpQueue = patch.followUpQueue,
            workspacePath = patch.workspacePath ?: current.workspacePath,
            activeChatTab = patch.activeChatTab ?: current.activeChatTab,
            windows = patch.windows.ifEmpty { current.windows },
            activeWindowId = patch.activeWindowId ?: current.activeWindowId,
            pendingApprovalCount = patch.pendingApprovalCount,
            pendingApproval = patch.pendingApproval
                ?: if (patch.pendingApprovalCount == 0) null else current.pendingApproval,
            workingCount = patch.workingCount,
            terminalCount = patch.terminalCount,
            generation = if (patch.generation > 0) patch.generation else current.generation,
        )
    }

    // Pairs each patch section with a current one, by id first and then by lowercased name,
    // ignoring generic current names. It keeps the patch order and set of sections. Example: a
    // patch section named "Workspace 1" whose id matches a current section named "api" is named
    // "api".
    private fun mergeSidebarSections(
        current: List<SidebarSection>,
        patch: List<SidebarSection>,
    ): List<SidebarSection> {
        if (patch.isEmpty()) return current
        if (current.isEmpty()) return patch

        val currentById = current.associateBy { it.id }
        val currentByName = current
            .filter { it.name.isNotBlank() && !isGenericWorkspaceName(it.name) }
            .associateBy { it.name.lowercase(Locale.ROOT) }

        // Counts workspace sections already handled in this patch. It is raised after the name is
        // chosen, so the first unnamed workspace gets "Repository 1".
        var patchWorkspaceIndex = 0
        return patch.map { section ->
            val prev = currentById[section.id]
                ?: section.name.takeIf { it.isNotBlank() }?.let {
                    currentByName[it.lowercase(Locale.ROOT)]
                }

            // Name priority: a real patch name, then a real previous name, then any non-blank
            // patch name, then any non-blank previous name, then "Repository N" for workspace
            // sections.
            val isWorkspace = section.type == "workspace"
            // Never let patches show "Workspace 1" / "Chats" when we have a real name.
            val resolvedName = section.name.takeIf { it.isNotBlank() && !isGenericWorkspaceName(it) }
                ?: prev?.name?.takeIf { it.isNotBlank() && !isGenericWorkspaceName(it) }
                ?: section.name.takeIf { it.isNotBlank() }
                ?: prev?.name?.takeIf { it.isNotBlank() }
                ?: if (isWorkspace) "Repository ${patchWorkspaceIndex + 1}" else section.name

            // An empty chat list in the patch never wipes a matched section's chats. Non-empty
            // lists are merged chat by chat.
            val mergedChats = when {
                section.chats.isNotEmpty() -> mergeSectionChats(prev?.chats ?: emptyList(), section.chats)
                prev != null && prev.chats.isNotEmpty() -> prev.chats
                else -> section.chats
            }

            if (isWorkspace) patchWorkspaceIndex++

            section.copy(
                name = resolvedName,
                chats = mergedChats,
            )
        }
    }

    // Matches chats by id, then by lowercased title. With duplicate titles, associateBy keeps the
    // last one. A blank title and a null preview take the matched chat's values, and all other
    // fields come from the patch.
    private fun mergeSectionChats(
        current: List<ChatSession>,
        patch: List<ChatSession>,
    ): List<ChatSession> {
        if (current.isEmpty()) return patch
        val currentById = current.associateBy { it.id }
        val currentByTitle = current.associateBy { it.title.lowercase(Locale.ROOT) }
        return patch.map { chat ->
            val prev = currentById[chat.id] ?: currentByTitle[chat.title.lowercase(Locale.ROOT)]
            chat.copy(
                title = chat.title.ifBlank { prev?.title ?: chat.title },
                preview = chat.preview ?: prev?.preview,
            )
        }
    }

    // workspaceIndex counts only workspace sections, so the n-th workspace section lines up with
    // the n-th window. Other section types pass through unchanged.
    private fun applyWorkspaceSectionNames(
        sections: List<SidebarSection>,
        windows: List<CursorWindow>,
        workspacePath: String?,
    ): List<SidebarSection> {
        var workspaceIndex = 0
        val workspaceCount = sections.count { it.type == "workspace" }
        return sections.map { section ->
            if (section.type != "workspace") {
                section
            } else {
                val resolved = resolveWorkspaceSectionName(
                    index = workspaceIndex++,
                    currentName = section.name,
                    windows = windows,
                    workspacePath = workspacePath,
                    workspaceCount = workspaceCount,
                )
                if (resolved == section.name) section else section.copy(name = resolved)
            }
        }
    }

    // Tries, in order: the section's own real name, then the window at the same index, then the
    // first window with a real name, then the last folder of workspacePath. If none is usable, it
    // returns a numbered fallback.
    private fun resolveWorkspaceSectionName(
        index: Int,
        currentName: String,
        windows: List<CursorWindow>,
        workspacePath: String?,
        workspaceCount: Int,
    ): String {
        val fromName = currentName.trim()
        if (fromName.isNotBlank() && !isGenericWorkspaceName(fromName)) return fromName

        windows.getOrNull(index)?.workspaceName
            ?.takeIf { it.isNotBlank() && !isGenericWorkspaceName(it) }
            ?.let { return it }

        windows.firstOrNull { it.workspaceName.isNotBlank() && !isGenericWorkspaceName(it.workspaceName) }
            ?.workspaceName?.let { return it }

        // Both slash styles are handled. Example: "/home/u/proj/" loses the trailing slash and
        // yields "proj", and "C:\\src\\app" yields "app".
        val folderName = workspacePath?.trim()
            ?.trimEnd('/', '\\')
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.takeIf { it.isNotBlank() }

        if (folderName != null && !isGenericWorkspaceName(folderName)) {
            if (windows.size <= 1 && workspaceCount <= 1) return folderName
            if (index == 0 || workspaceCount <= 1) return folderName
        }

        folderName?.takeIf { !isGenericWorkspaceName(it) }?.let { return it }

        // index is zero-based, so the second workspace section becomes "Repository 2".
        return "Repository ${index + 1}"
    }

    // Case-insensitive. Blank, "chats", "workspace", "workspace" followed by digits such as
    // "Workspace 13", and "workspace one" to "workspace twelve" all count as generic. "workspace
    // thirteen" does not.
    private fun isGenericWorkspaceName(name: String): Boolean {
        if (name.isBlank()) return true
        if (name.equals("chats", ignoreCase = true)) return true
        if (name.equals("workspace", ignoreCase = true)) return true
        if (Regex("^workspace \\d+$", RegexOption.IGNORE_CASE).matches(name)) return true
        if (Regex(
                "^workspace (one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)$",
                RegexOption.IGNORE_CASE,
            ).matches(name)
        ) return true
        return false
    }

    // Skips entries that are not objects, but i stays the raw array position, so default ids such
    // as "msg-3" and the sort ties use that position.
    private fun parseMessages(arr: JSONArray): List<ChatMessage> =
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { obj ->
                val approvals = obj.optJSONArray("approvals")?.let { parseApprovalActions(it) }
                    ?: emptyList()
                // "approvals" takes priority. "actions" fills approvals only when approvals is
                // empty, and either list being non-empty sets hasApproval even without the flag.
                val actions = obj.optJSONArray("actions")?.let { parseApprovalActions(it) }
                    ?: emptyList()
                // Sorted by messageIndex, or by position when it is absent, with position breaking
                // ties. Example: positions 0, 1, 2 with messageIndex 5, none, 0 give keys 5, 1, 0,
                // so the order is 2, 1, 0.
                Pair(
                    i,
                    ChatMessage(
                        id = obj.optString("id", "msg-$i"),
                        type = obj.optString("type", "unknown"),
                        text = obj.optString("text", ""),
                        html = obj.optString("html").takeIf { it.isNotBlank() },
                        toolName = obj.optString("toolName").takeIf { it.isNotBlank() },
                        toolSummary = obj.optString("toolSummary").takeIf { it.isNotBlank() },
                        command = obj.optString("command").takeIf { it.isNotBlank() },
                        approvalReason = obj.optString("approvalReason").takeIf { it.isNotBlank() },
                        hasApproval = obj.optBoolean("hasApproval", false) || approvals.isNotEmpty() || actions.isNotEmpty(),
                        approvals = approvals.ifEmpty { actions },
                        messageIndex = if (obj.has("messageIndex")) obj.optInt("messageIndex") else null,
                        images = obj.optJSONArray("images")?.let { parseImages(it) } ?: emptyList(),
                        relativeTime = obj.optString("relativeTime").takeIf { it.isNotBlank() },
                        timestamp = if (obj.has("timestamp")) obj.optLong("timestamp") else null,
                        filesChanged = obj.optJSONObject("filesChanged")?.let { parseFilesChanged(it) },
                    )
                )
            }
        }.sortedWith(
            compareBy(
                { it.second.messageIndex ?: it.first },
                { it.first },
            )
        ).map { it.second }

    // Files without a name are dropped. additions and deletions stay null when absent, not 0.
    private fun parseFilesChanged(obj: JSONObject): FilesChangedSummary {
        val filesArr = obj.optJSONArray("files")
        val files = filesArr?.let {
            (0 until it.length()).mapNotNull { i ->
                it.optJSONObject(i)?.let { f ->
                    val name = f.optString("name").takeIf { n -> n.isNotBlank() }
                        ?: return@let null
                    FilesChangedFile(
                        name = name,
                        language = f.optString("language").takeIf { lang -> lang.isNotBlank() },
                        additions = if (f.has("additions")) f.optInt("additions") else null,
                        deletions = if (f.has("deletions")) f.optInt("deletions") else null,
                    )
                }
            }
        } ?: emptyList()
        // count falls back to the number of kept files only when the key is absent. A sent count
        // is used even if it differs from that number.
        return FilesChangedSummary(
            count = obj.optInt("count", files.size),
            files = files,
            hasReview = obj.optBoolean("hasReview", false),
        )
    }

    // Actions need a non-blank label or they are dropped. A blank or missing type becomes
    // "action".
    private fun parseApprovalActions(arr: JSONArray): List<ApprovalAction> =
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { obj ->
                val label = obj.optString("label").takeIf { it.isNotBlank() } ?: return@let null
                val type = obj.optString("type", "action").takeIf { it.isNotBlank() } ?: "action"
                ApprovalAction(label = label, type = type)
            }
        }

    private fun parsePendingApproval(obj: JSONObject): PendingApproval {
        return PendingApproval(
            title = obj.optString("title", "Approval required"),
            toolSummary = obj.optString("toolSummary").takeIf { it.isNotBlank() },
            command = obj.optString("command").takeIf { it.isNotBlank() },
            approvalReason = obj.optString("approvalReason").takeIf { it.isNotBlank() },
            actions = obj.optJSONArray("actions")?.let { parseApprovalActions(it) } ?: emptyList(),
            kind = obj.optString("kind").takeIf { it.isNotBlank() },
            messageId = obj.optString("messageId").takeIf { it.isNotBlank() },
        )
    }

    // Every field that is blank becomes null. An empty object still produces a ChatImage with all
    // fields null.
    private fun parseImages(arr: JSONArray): List<ChatImage> =
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { obj ->
                ChatImage(
                    data = obj.optString("data").takeIf { it.isNotBlank() },
                    mime = obj.optString("mime").takeIf { it.isNotBlank() },
                    url = obj.optString("url").takeIf { it.isNotBlank() },
                    name = obj.optString("name").takeIf { it.isNotBlank() },
                )
            }
        }

    // workspaceName falls back to the title only when the key is absent. A present blank name
    // stays blank and is later treated as generic.
    private fun parseWindows(arr: JSONArray): List<CursorWindow> =
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { obj ->
                CursorWindow(
                    id = obj.optString("id"),
                    title = obj.optString("title"),
                    workspaceName = obj.optString("workspaceName", obj.optString("title")),
                    url = obj.optString("url", ""),
                )
            }
        }

    // Default ids and titles use the zero-based position, so the first unnamed session is titled
    // "Chat 0".
    private fun parseSessions(arr: JSONArray): List<ChatSession> =
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { obj ->
                ChatSession(
                    id = obj.optString("id", "session-$i"),
                    title = obj.optString("title", "Chat $i"),
                    isActive = obj.optBoolean("isActive", false),
                    preview = obj.optString("preview").takeIf { it.isNotBlank() },
                )
            }
        }

    // Sections with no type default to "workspace" and get a name resolved later. A missing name
    // is kept as "" for mergeSidebarSections and applyWorkspaceSectionNames to fill in.
    private fun parseSidebarSections(arr: JSONArray): List<SidebarSection> =
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { obj ->
                SidebarSection(
                    id = obj.optString("id", "section-$i"),
                    name = obj.optString("name", ""),
                    type = obj.optString("type", "workspace"),
                    expanded = obj.optBoolean("expanded", true),
                    chats = obj.optJSONArray("chats")?.let { parseSessions(it) } ?: emptyList(),
                )
            }
        }

    // Blank tab titles are dropped, so the returned list can be shorter than the array.
    private fun toStringList(arr: JSONArray): List<String> =
        (0 until arr.length()).mapNotNull { i ->
            arr.optString(i).takeIf { it.isNotBlank() }
        }

    // Each item's index defaults to its array position, and count defaults to the number of parsed
    // items only when "count" is absent.
    private fun parseFollowUpQueue(obj: JSONObject): FollowUpQueue {
        val items = obj.optJSONArray("items")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { item ->
                    FollowUpQueueItem(
                        id = item.optString("id", "q-$i"),
                        index = item.optInt("index", i),
                        text = item.optString("text", ""),
                    )
                }
            }
        } ?: emptyList()
        val options = obj.optJSONArray("options")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { opt ->
                    FollowUpQueueOption(
                        id = opt.optString("id", "opt-$i"),
                        label = opt.optString("label", ""),
                    )
                }
            }
        } ?: emptyList()
        return FollowUpQueue(
            count = obj.optInt("count", items.size),
            items = items,
            headerAction = obj.optString("headerAction").takeIf { it.isNotBlank() },
            hint = obj.optString("hint").takeIf { it.isNotBlank() },
            options = options,
        )
    }

    // A missing label shows "Agent is working...". Tools that are not objects are skipped, and
    // tool ids default to "tool-i".
    private fun parseRunningActivity(obj: JSONObject): RunningActivity {
        val tools = obj.optJSONArray("tools")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { item ->
                    RunningTool(
                        id = item.optString("id", "tool-$i"),
                        type = item.optString("type", "tool"),
                        label = item.optString("label", ""),
                        detail = item.optString("detail").takeIf { it.isNotBlank() },
                        command = item.optString("command").takeIf { it.isNotBlank() },
                    )
                }
            }
        } ?: emptyList()
        return RunningActivity(
            label = obj.optString("label", "Agent is working..."),
            detail = obj.optString("detail").takeIf { it.isNotBlank() },
            type = obj.optString("type").takeIf { it.isNotBlank() },
            tools = tools,
        )
    }

    // Not cached in currentState. reason defaults to "approval" and the count to 0, and every text
    // field is null when blank.
    private fun parseAttention(obj: Any?): AttentionEvent? {
        val json = obj as? JSONObject ?: return null
        return AttentionEvent(
            reason = json.optString("reason", "approval"),
            pendingApprovalCount = json.optInt("pendingApprovalCount", 0),
            agentActivityText = json.optString("agentActivityText").takeIf { it.isNotBlank() },
            workspaceName = json.optString("workspaceName").takeIf { it.isNotBlank() },
            title = json.optString("title").takeIf { it.isNotBlank() },
            toolSummary = json.optString("toolSummary").takeIf { it.isNotBlank() },
            command = json.optString("command").takeIf { it.isNotBlank() },
            approvalReason = json.optString("approvalReason").takeIf { it.isNotBlank() },
            approveLabel = json.optString("approveLabel").takeIf { it.isNotBlank() },
            rejectLabel = json.optString("rejectLabel").takeIf { it.isNotBlank() },
            alwaysLabel = json.optString("alwaysLabel").takeIf { it.isNotBlank() },
        )
    }

    // Both fields are optional and null when blank. A payload that is not an object gives null and
    // no callback.
    private fun parseTaskCompleted(obj: Any?): TaskCompletedEvent? {
        val json = obj as? JSONObject ?: return null
        return TaskCompletedEvent(
            workspaceName = json.optString("workspaceName").takeIf { it.isNotBlank() },
            chatTitle = json.optString("chatTitle").takeIf { it.isNotBlank() },
        )
    }
}
