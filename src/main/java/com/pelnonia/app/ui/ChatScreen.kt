/*
 * Draws the chat screen from one CursorState snapshot and sends every user action back through
 * callbacks, keeping only UI-local state: the draft text, the list scroll position, the snackbar
 * host and the drawer. ChatScreen builds a drawer of projects and sessions, a top bar with a
 * status line, a bottom bar with approval buttons and a message field, and a scrolling list of
 * messages. Each message goes through MessageBubble, which picks a layout from the message's type
 * string. Drawer clicks forward the chosen window id or session title to the caller and then close
 * the drawer. A snackbar message is shown and then cleared through onClearSnackbar, so the caller
 * can send the same text again later.
 */
package com.pelnonia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnonia.app.data.ChatMessage
import com.pelnonia.app.data.ChatSession
import com.pelnonia.app.data.CursorState
import com.pelnonia.app.data.CursorWindow
import com.pelnonia.app.ui.theme.CursorBorder
import com.pelnonia.app.ui.theme.CursorError
import com.pelnonia.app.ui.theme.CursorMuted
import com.pelnonia.app.ui.theme.CursorSelected
import com.pelnonia.app.ui.theme.CursorSidebar
import com.pelnonia.app.ui.theme.CursorSuccess
import com.pelnonia.app.ui.theme.CursorWarning
import com.pelnonia.app.ui.theme.HumanBubble
import com.pelnonia.app.ui.theme.ToolBubble
import kotlinx.coroutines.launch

/**
 * The screen holds no chat data of its own. It changes only when the caller passes a new state, so
 * each callback must lead the caller to update CursorState for any effect to show.
 */
@Composable
fun ChatScreen(
    state: CursorState,
    snackbarMessage: String?,
    onSendMessage: (String) -> Unit,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onApproveAll: () -> Unit,
    onNewChat: () -> Unit,
    onSwitchTab: (String) -> Unit,
    onSwitchWindow: (String) -> Unit,
    onDisconnect: () -> Unit,
    onClearSnackbar: () -> Unit,
) {
    // The draft is kept with rememberSaveable so typed text survives configuration changes. The
    // list, snackbar, drawer and scope state below use plain remember variants.
    var inputText by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // When chatSessions is empty, sessions are built from the plain chatTabs titles. Ids come from
    // position and isActive comes from title equality. For example, tabs ["A", "B"] with
    // activeChatTab "B" give tab-0/A inactive and tab-1/B active. If two tabs share the active
    // title, both are marked active.
    val sessions = state.chatSessions.ifEmpty {
        state.chatTabs.mapIndexed { index, title ->
            ChatSession(
                id = "tab-$index",
                title = title,
                isActive = title == state.activeChatTab,
            )
        }
    }

    // The key is the message count, so this reruns only when messages are added or removed. A
    // change to the last message's text at the same count does not scroll. The isNotEmpty guard
    // keeps the target index from being -1.
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) {
            listState.animateScrollToItem(state.messages.size - 1)
        }
    }

    // showSnackbar suspends until the bar is dismissed or times out, and only then is
    // onClearSnackbar called. If snackbarMessage changes first, this effect is cancelled and
    // restarts with the new key, so the old message is never cleared through this path.
    LaunchedEffect(snackbarMessage) {
        snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            onClearSnackbar()
        }
    }

    // Each drawer callback calls the caller first and then closes the drawer in a coroutine,
    // because close() suspends. onDisconnect is passed straight through and leaves the drawer
    // open.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            SessionsDrawer(
                sessions = sessions,
                connected = state.connected,
                windows = state.windows,
                activeWindowId = state.activeWindowId,
                onSessionClick = { title ->
                    onSwitchTab(title)
                    scope.launch { drawerState.close() }
                },
                onWindowClick = { windowId ->
                    onSwitchWindow(windowId)
                    scope.launch { drawerState.close() }
                },
                onNewChat = {
                    onNewChat()
                    scope.launch { drawerState.close() }
                },
                onDisconnect = onDisconnect,
            )
        },
    ) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(CursorSidebar)
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // drawerState.open() is a suspend function, so it runs in the
                    // composition-bound scope rather than directly in the click handler.
                    IconButton(onClick = { scope.launch { drawerState.open() } }) {
                        Icon(Icons.Default.Menu, contentDescription = "Sessions")
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        // Falls back to the literal title "Chat" while no tab is active.
                        Text(
                            text = state.activeChatTab ?: "Chat",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = buildStatusText(state),
                            color = CursorMuted,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // This button sits outside the drawer, so it calls onNewChat directly with no
                    // drawer to close.
                    IconButton(onClick = onNewChat) {
                        Icon(Icons.Default.Add, contentDescription = "New chat")
                    }
                }
            },
            bottomBar = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(CursorSidebar),
                ) {
                    // The approval row appears only while pendingApprovalCount is above zero. All
                    // three callbacks take no arguments, so which pending item they apply to is
                    // left to the caller.
                    if (state.pendingApprovalCount > 0) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Button(onClick = onApprove) { Text("Approve") }
                            OutlinedButton(onClick = onReject) { Text("Reject") }
                            TextButton(onClick = onApproveAll) { Text("Approve all") }
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The field grows to at most four lines and takes the width left over
                        // beside the send button.
                        OutlinedTextField(
                            value = inputText,
                            onValueChange = { inputText = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("Message") },
                            maxLines = 4,
                        )
                        // Blank or whitespace-only drafts are ignored. Otherwise the text is sent
                        // untrimmed, and the field is cleared right after the callback returns.
                        IconButton(
                            onClick = {
                                if (inputText.isNotBlank()) {
                                    onSendMessage(inputText)
                                    inputText = ""
                                }
                            },
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // The banner sits above the list and does not replace it, so messages already
                // received stay visible while disconnected.
                if (!state.connected) {
                    CursorDisconnectedBanner()
                }
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items have no key, so rows are matched by position. Inserting a message
                    // anywhere but the end recomposes the rows after it.
                    items(state.messages) { message ->
                        MessageBubble(message)
                    }
                }
            }
        }
    }
}

/**
 * Draws the fixed 280dp drawer. From top to bottom it holds a header with a new-chat button, an
 * optional project list, the session list, and a Disconnect row pinned to the bottom.
 */
@Composable
private fun SessionsDrawer(
    sessions: List<ChatSession>,
    connected: Boolean,
    windows: List<CursorWindow>,
    activeWindowId: String?,
    onSessionClick: (String) -> Unit,
    onWindowClick: (String) -> Unit,
    onNewChat: () -> Unit,
    onDisconnect: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(280.dp)
            .fillMaxHeight()
            .background(CursorSidebar)
            .padding(vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Sessions",
                color = CursorMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            IconButton(onClick = onNewChat) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = "New chat",
                    tint = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.size(20.dp),
                )
            }
        }

        // The projects section shows only when there are at least two windows. With zero or one
        // window there is nothing to switch between, so no header, rows or divider are drawn.
        if (windows.size > 1) {
            Text(
                text = "PROJECTS",
                color = CursorMuted,
                fontSize = 10.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            windows.forEach { window ->
                val selected = window.id == activeWindowId
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (selected) CursorSelected else CursorSidebar)
                        .clickable { onWindowClick(window.id) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the workspace name is shown, on one line with an ellipsis. The
                    // highlight uses the same background and text colour rules as SessionItem.
                    Text(
                        text = window.workspaceName,
                        fontSize = 13.sp,
                        color = if (selected) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            CursorMuted
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = CursorBorder,
            )
        }

        Text(
            text = "CHATS",
            color = CursorMuted,
            fontSize = 10.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )

        // weight(1f) gives the list all the height left after the header and projects, which keeps
        // the divider and Disconnect row at the bottom of the drawer.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // The placeholder wording depends on the connection, so an empty list reads "Not
            // connected" rather than "No chats yet" while unlinked. The items call below then adds
            // nothing.
            if (sessions.isEmpty()) {
                item {
                    Text(
                        text = if (connected) "No chats yet" else "Not connected",
                        color = CursorMuted,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            // Session ids are used as list keys, so they must be unique within the list, because
            // LazyColumn rejects duplicate keys. The fallback ids are unique by index. A click
            // reports the session's title, not its id.
            items(sessions, key = { it.id }) { session ->
                SessionItem(
                    session = session,
                    onClick = { onSessionClick(session.title) },
                )
            }
        }

        HorizontalDivider(color = CursorBorder)
        Text(
            text = "Disconnect",
            color = CursorError,
            fontSize = 13.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onDisconnect)
                .padding(16.dp),
        )
    }
}

/**
 * An active session is marked three ways: a selected background, onSurface text instead of muted
 * text, and medium weight. The preview line is drawn only when preview is non-null.
 */
@Composable
private fun SessionItem(
    session: ChatSession,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (session.isActive) CursorSelected else CursorSidebar)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column {
            Text(
                text = session.title,
                color = if (session.isActive) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    CursorMuted
                },
                fontSize = 13.sp,
                fontWeight = if (session.isActive) FontWeight.Medium else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            session.preview?.let { preview ->
                Text(
                    text = preview,
                    color = CursorMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Shown only while disconnected. The background is the error colour at 15% alpha, so the warning
 * tint stays readable on top of it.
 */
@Composable
private fun CursorDisconnectedBanner() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CursorError.copy(alpha = 0.15f))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has a null content description because the text beside it already carries the
        // meaning for screen readers.
        Icon(
            Icons.Default.Warning,
            contentDescription = null,
            tint = CursorError,
            modifier = Modifier.padding(end = 8.dp),
        )
        Column {
            Text(
                text = "Cursor not linked",
                color = CursorError,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The doubled backslash is a Kotlin escape, so the user sees a single backslash in the
            // path.
            Text(
                text = "On your PC: fully quit Cursor, then run scripts\\start-cursor-cdp.bat",
                color = CursorMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * Picks a layout from the message type string. "human" is a right-aligned bubble capped at 300dp.
 * "plan", "tool" and "run_command" share a full-width card. Every other type, including unknown
 * ones, falls through to plain left-aligned text.
 */
@Composable
private fun MessageBubble(message: ChatMessage) {
    when (message.type) {
        "human" -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                Box(
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(HumanBubble)
                        .padding(12.dp),
                ) {
                    Text(text = message.text, fontSize = 14.sp, lineHeight = 20.sp)
                }
            }
        }
        "plan", "tool", "run_command" -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(ToolBubble)
                    .padding(12.dp),
            ) {
                // Tool name and command are each optional. Each adds its own 4dp spacer, so a
                // missing field leaves no gap.
                message.toolName?.let { tool ->
                    Text(
                        text = tool,
                        color = CursorWarning,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(4.dp))
                }
                // The command is drawn in monospace in the success colour so it stands apart from
                // the tool name and the body text.
                message.command?.let { cmd ->
                    Text(
                        text = cmd,
                        color = CursorSuccess,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    Spacer(Modifier.height(4.dp))
                }
                // A blank body is skipped, so a card can hold just the tool name and the command.
                if (message.text.isNotBlank()) {
                    Text(text = message.text, color = CursorMuted, fontSize = 13.sp)
                }
            }
        }
        else -> {
            // Blank text is replaced only for the "loading" type. A blank "loading" message shows
            // "Thinking...", while any other blank message shows an empty text line that still
            // takes its 4dp vertical padding.
            Text(
                text = message.text.ifBlank { if (message.type == "loading") "Thinking..." else "" },
                fontSize = 14.sp,
                lineHeight = 22.sp,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
    }
}

/**
 * While disconnected, this returns a fixed waiting message and skips every other field.
 */
private fun buildStatusText(state: CursorState): String {
    if (!state.connected) return "Waiting for Cursor on PC"
    // When connected, the parts are joined in a fixed order: mode, model, agent status, then
    // pending count, each present one separated by " · ". For example, mode "Agent", model null,
    // agentStatus "awaiting_input" and 2 pending give "Agent · awaiting input · 2 pending".
    val parts = mutableListOf<String>()
    state.mode?.let { parts.add(it) }
    state.model?.let { parts.add(it) }
    // Every underscore in agentStatus becomes a space. The status is always included, so the line
    // is never empty while connected, even when mode and model are null.
    parts.add(state.agentStatus.replace('_', ' '))
    // The pending count is added only when it is above zero, which matches the condition that
    // shows the approval buttons.
    if (state.pendingApprovalCount > 0) {
        parts.add("${state.pendingApprovalCount} pending")
    }
    return parts.joinToString(" · ")
}
