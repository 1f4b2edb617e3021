/*
 * Hosts the bridge connection in a foreground service and turns its state into notifications.
 * onStartCommand connects when given a URL and token, posts the ongoing status notification with
 * id 1001, then starts a single collector that merges the manager's flows with app visibility.
 * Each merged Observation updates the status text, flushes any completion held back while the app
 * was visible, and then decides on approval and task-completed alerts. The fields below carry
 * memory between emissions: dedupe keys, the previous agent status and message count, and one
 * pending completion. They are touched only inside that collector on the main dispatcher.
 */
package com.pelnonia.app.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.pelnonia.app.AppVisibility
import com.pelnonia.app.AttentionEvent
import com.pelnonia.app.BridgeConnectionManager
import com.pelnonia.app.TaskCompletedEvent
import com.pelnonia.app.data.ConnectionStatus
import com.pelnonia.app.data.CursorState
import com.pelnonia.app.notifications.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Foreground service hosting the bridge connection; watches BridgeConnectionManager
 * state to post attention/completion notifications.
 */
class BridgeForegroundService : Service() {

    companion object {
        const val ACTION_START = "com.pelnonia.app.START_BRIDGE"
        const val ACTION_STOP = "com.pelnonia.app.STOP_BRIDGE"
        const val EXTRA_SERVER_URL = "server_url"
        const val EXTRA_AUTH_TOKEN = "auth_token"

        /**
         * Because this uses startForegroundService, onStartCommand must call startForeground
         * promptly, and it does so on every path except stop.
         */
        fun start(context: Context, serverUrl: String, authToken: String) {
            val intent = Intent(context, BridgeForegroundService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_SERVER_URL, serverUrl)
                putExtra(EXTRA_AUTH_TOKEN, authToken)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Handled in onStartCommand, which disconnects and then stops the service.
         */
        fun stop(context: Context) {
            val intent = Intent(context, BridgeForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    private lateinit var notificationHelper: NotificationHelper
    /**
     * Main.immediate keeps every collector step on the main thread, so the plain var fields below
     * are never read and written concurrently.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var observeJob: Job? = null

    /**
     * Fingerprint of the last approval alert shown. It is reset to null whenever approval clears
     * or the app is visible, so the same request can alert again later.
     */
    private var lastAlertKey: String? = null
    /**
     * Seeded as "disconnected" so that a first emission reporting "idle" is not mistaken for a
     * running-to-idle transition.
     */
    private var lastAgentStatus = "disconnected"
    private var runningSinceMs = 0L
    /**
     * Message count from the previous emission, not from the start of the run.
     */
    private var lastMessageCount = 0
    /**
     * Only the single most recent completion key is remembered, so A, B, A would notify three
     * times.
     */
    private var lastCompletionKey: String? = null
    /**
     * Holds at most one completion found while the app was in the foreground. A newer one
     * overwrites it, and it is dropped when a new run starts.
     */
    private var pendingCompletionKey: String? = null
    private var pendingCompletionWorkspace: String? = null
    private var pendingCompletionChat: String? = null

    override fun onCreate() {
        super.onCreate()
        notificationHelper = NotificationHelper(this)
        notificationHelper.createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, matches neither branch and only reposts the
        // status notification from the current state.
        when (intent?.action) {
            // Returns before startForeground, so nothing is reposted after the service is told to
            // stop.
            ACTION_STOP -> {
                BridgeConnectionManager.disconnect()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_START -> {
                val serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
                val authToken = intent.getStringExtra(EXTRA_AUTH_TOKEN).orEmpty()
                // Blank values skip connect, but the service still goes foreground.
                if (serverUrl.isNotBlank() && authToken.isNotBlank()) {
                    BridgeConnectionManager.connect(serverUrl, authToken)
                }
            }
        }

        val state = BridgeConnectionManager.cursorState.value
        val active = state.windows.find { it.id == state.activeWindowId }
        startForeground(
            1001,
            notificationHelper.buildConnectionNotification(
                active?.workspaceName ?: "Waiting for Cursor..."
            )
        )
        // Guarded by observeJob, so repeated start commands never add a second collector.
        startObserving()
        return START_STICKY
    }

    private fun startObserving() {
        if (observeJob != null) return
        observeJob = scope.launch {
            // combine emits only after all five flows have produced a value, then again on any
            // change. distinctUntilChanged relies on Observation equality to drop repeated tuples.
            combine(
                BridgeConnectionManager.connectionStatus,
                BridgeConnectionManager.cursorState,
                BridgeConnectionManager.attentionRequired,
                BridgeConnectionManager.taskCompleted,
                AppVisibility.isInForegroundFlow,
            ) { status, cursorState, attention, taskCompleted, inForeground ->
                Observation(status, cursorState, attention, taskCompleted, inForeground)
            }.distinctUntilChanged().collect { observation ->
                updateConnectionNotification(observation.status, observation.state)
                // Runs before handleTaskCompleted, so a completion queued while the app was
                // visible is shown when it moves to the background.
                if (!observation.inForeground) {
                    flushPendingCompletion()
                }
                handleAttention(observation.attention, observation.state, observation.inForeground)
                handleTaskCompleted(
                    observation.taskCompleted,
                    observation.state,
                    observation.inForeground,
                )
            }
        }
    }

    /**
     * A data class, so equality compares all five fields for distinctUntilChanged.
     */
    private data class Observation(
        val status: ConnectionStatus,
        val state: CursorState,
        val attention: AttentionEvent?,
        val taskCompleted: TaskCompletedEvent?,
        val inForeground: Boolean,
    )

    private fun updateConnectionNotification(status: ConnectionStatus, state: CursorState) {
        val text = when (status) {
            ConnectionStatus.CONNECTED -> {
                val active = state.windows.find { it.id == state.activeWindowId }
                active?.workspaceName ?: "Connected to Cursor"
            }
            ConnectionStatus.CONNECTING -> "Connecting..."
            ConnectionStatus.ERROR -> "Connection error"
            ConnectionStatus.DISCONNECTED -> "Disconnected"
        }
        /**
         * Reusing id 1001 replaces the ongoing notification's text in place.
         */
        startForeground(
            1001,
            notificationHelper.buildConnectionNotification(text)
        )
    }

    private fun handleAttention(
        attention: AttentionEvent?,
        state: CursorState,
        inForeground: Boolean,
    ) {
        // Any one of the three signals is enough, so an approval can be reported from state alone
        // without an explicit event.
        val needsApproval = (attention != null
            || state.pendingApprovalCount > 0
            || state.agentStatus == "waiting_approval")

        if (!needsApproval) {
            lastAlertKey = null
            notificationHelper.cancelApprovalNotification()
            return
        }
        // While the app is visible the alert is removed, and resetting the key lets it reappear
        // once the app is backgrounded.
        if (inForeground) {
            lastAlertKey = null
            notificationHelper.cancelApprovalNotification()
            return
        }

        // With no explicit event, one is built from pendingApproval, and the button labels are
        // found by action type.
        val event = attention ?: AttentionEvent(
            reason = "approval",
            pendingApprovalCount = state.pendingApprovalCount,
            agentActivityText = state.agentActivityText,
            workspaceName = state.windows.find { it.id == state.activeWindowId }?.workspaceName,
            title = state.pendingApproval?.title,
            toolSummary = state.pendingApproval?.toolSummary,
            command = state.pendingApproval?.command,
            approvalReason = state.pendingApproval?.approvalReason,
            approveLabel = state.pendingApproval?.actions?.find { it.type == "approve" }?.label,
            rejectLabel = state.pendingApproval?.actions?.find { it.type == "reject" }?.label,
            alwaysLabel = state.pendingApproval?.actions?.find { it.type == "always" }?.label,
        )

        // For example, count 2, title "Run", command "ls", labels "Allow"/"Deny" and workspace
        // "proj" give "2:Run:ls:Allow:Deny:proj". Null fields appear as "null", and an unchanged
        // key suppresses a repeat alert.
        val key = listOf(
            event.pendingApprovalCount,
            event.title,
            event.command,
            event.approveLabel,
            event.rejectLabel,
            event.workspaceName,
        ).joinToString(":")
        if (key == lastAlertKey) return
        lastAlertKey = key

        val activeTab = state.activeChatTab?.takeIf { it.isNotBlank() }
        notificationHelper.showApprovalNotification(event, activeTab)
    }

    private fun handleTaskCompleted(
        event: TaskCompletedEvent?,
        state: CursorState,
        inForeground: Boolean,
    ) {
        val agentStatus = state.agentStatus
        // An explicit event takes priority. Clearing it afterwards makes taskCompleted emit again,
        // which produces a new observation with a null event.
        if (event != null) {
            val completionKey = "${event.workspaceName}:${event.chatTitle}:${state.generation}"
            queueOrShowCompletion(
                key = completionKey,
                workspace = event.workspaceName,
                chat = event.chatTitle,
                inForeground = inForeground,
            )
            BridgeConnectionManager.clearTaskCompleted()
        } else if (lastAgentStatus == "running"
            && agentStatus == "idle"
            && state.pendingApprovalCount == 0
        ) {
            val elapsedMs = System.currentTimeMillis() - runningSinceMs
            val producedChanges = state.messages.size > lastMessageCount
            // For example, a run that began at 10,000 ms and went idle at 10,800 ms with no new
            // messages since the previous emission raises nothing.
            if (elapsedMs >= 1500 || producedChanges) {
                val active = state.windows.find { it.id == state.activeWindowId }
                val workspace = active?.workspaceName
                val chat = state.activeChatTab
                // Including generation lets the same workspace and chat notify again in a later
                // generation. A key equal to an event-based one is deduped in showCompletionIfNew.
                val completionKey = "$workspace:$chat:${state.generation}"
                queueOrShowCompletion(
                    key = completionKey,
                    workspace = workspace,
                    chat = chat,
                    inForeground = inForeground,
                )
            }
        }

        // Entering running restarts the timer and discards any completion still pending from the
        // previous run.
        if (agentStatus == "running" && lastAgentStatus != "running") {
            runningSinceMs = System.currentTimeMillis()
            pendingCompletionKey = null
            pendingCompletionWorkspace = null
            pendingCompletionChat = null
        }
        lastMessageCount = state.messages.size
        lastAgentStatus = agentStatus
    }

    private fun queueOrShowCompletion(
        key: String,
        workspace: String?,
        chat: String?,
        inForeground: Boolean,
    ) {
        // Visible app: hold the completion instead of notifying, keeping only the latest.
        if (inForeground) {
            pendingCompletionKey = key
            pendingCompletionWorkspace = workspace
            pendingCompletionChat = chat
            return
        }
        showCompletionIfNew(key, workspace, chat)
    }

    /**
     * Does nothing when nothing is pending, and clears the slot even if the key turns out to be a
     * duplicate.
     */
    private fun flushPendingCompletion() {
        val key = pendingCompletionKey ?: return
        val workspace = pendingCompletionWorkspace
        val chat = pendingCompletionChat
        showCompletionIfNew(key, workspace, chat)
        pendingCompletionKey = null
        pendingCompletionWorkspace = null
        pendingCompletionChat = null
    }

    private fun showCompletionIfNew(key: String, workspace: String?, chat: String?) {
        if (key == lastCompletionKey) return
        lastCompletionKey = key
        notificationHelper.showTaskCompletedNotification(workspace, chat)
    }

    override fun onDestroy() {
        // Cancelling the job and the scope ends collection, so no notifications are posted after
        // destroy.
        observeJob?.cancel()
        scope.cancel()
        notificationHelper.cancelApprovalNotification()
        super.onDestroy()
    }

    /**
     * Binding is unsupported. The service is driven only through start and stop intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
