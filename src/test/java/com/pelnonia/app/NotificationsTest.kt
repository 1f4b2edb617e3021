/*
 * Checks the notifications the app posts for a connected StandIn bridge. While the app is in the
 * background, it posts an approval prompt with actions, then a completion notice whose View chat
 * action reopens the finished chat. While the app is visible, it posts no approval prompt.
 */
package com.pelnonia.app

import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.ViewModelProvider
import com.pelnonia.app.data.ConnectionStatus
import com.pelnonia.app.notifications.NotificationHelper
import com.pelnonia.app.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationsTest : BridgeTest() {
    private val state get() = BridgeConnectionManager.cursorState.value
    private val notifications get() = shadowOf(host.app.getSystemService(NotificationManager::class.java))

    /**
     * Launches, pairs with the connect payload and returns once the app is connected with windows
     * loaded, so each test starts from live state.
     */
    private fun connect(): MainViewModel {
        val vm = ViewModelProvider(host.launch())[MainViewModel::class.java]
        vm.pairFromScan(bridge.connectPayload)
        host.waitFor("connection") {
            BridgeConnectionManager.connectionStatus.value == ConnectionStatus.CONNECTED && state.windows.isNotEmpty()
        }
        return vm
    }

    /**
     * Reads the body text; a notification without body text gives the string null.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun approvalAndCompletionNotificationsWhileInTheBackground() {
        val vm = connect()
        // Host.background advances the looper a second, so the app counts as not visible before
        // the message goes out.
        host.background()
        assertFalse(AppVisibility.isInForeground)
        vm.sendMessage("npm run build")
        host.waitFor("approval notification") { notifications.getNotification(NotificationHelper.APPROVAL_NOTIFICATION_ID) != null }
        val approval = notifications.getNotification(NotificationHelper.APPROVAL_NOTIFICATION_ID)
        assertEquals("Run command?", approval.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The index used below relies on this order: actions[0] is Run.
        assertEquals(listOf("Run", "Skip", "Always run"), approval.actions.map { it.title.toString() })

        // Another state change for the same approval does not post it again.
        BridgeConnectionManager.queueFollowUp("later")
        host.waitFor("queued follow-up") { state.followUpQueue?.count == 1 }
        // assertSame compares identity: a reposted notification would be a different object in the
        // shadow.
        assertSame(approval, notifications.getNotification(NotificationHelper.APPROVAL_NOTIFICATION_ID))

        // Firing Run's PendingIntent approves from the notification, without touching the screen.
        approval.actions[0].actionIntent.send()
        host.waitFor("completion notification") { notifications.getNotification(NotificationHelper.TASK_NOTIFICATION_ID) != null }
        assertEquals("Run: npm run build", state.messages.last().text)
        // After approval, the approval notification is gone and a task notification has been
        // posted.
        assertNull(notifications.getNotification(NotificationHelper.APPROVAL_NOTIFICATION_ID))
        val done = notifications.getNotification(NotificationHelper.TASK_NOTIFICATION_ID)
        assertEquals("Welcome · pelnonia", done.text())

        // View chat opens the app on the chat that finished.
        vm.newChat()
        // The new chat becomes active, so View chat has to switch back to Welcome.
        host.waitFor("other chat") { state.activeChatTab == "Chat 2" }
        val viewChat = done.actions.single { it.title == "View chat" }
        viewChat.actionIntent.send()
        host.settle()
        // Robolectric only records the activity start, so the test delivers that intent to the
        // running activity itself.
        host.activity!!.newIntent(shadowOf(host.app).nextStartedActivity)
        host.waitFor("chat switched") { state.activeChatTab == "Welcome" }
    }

    @Test
    fun noApprovalNotificationWhileTheAppIsVisible() {
        val vm = connect()
        vm.sendMessage("ls")
        host.waitFor("approval") { state.pendingApprovalCount == 1 }
        // One more settle, so any work the state change posted has run before checking that
        // nothing was posted.
        host.settle()
        assertNull(notifications.getNotification(NotificationHelper.APPROVAL_NOTIFICATION_ID))
    }
}
