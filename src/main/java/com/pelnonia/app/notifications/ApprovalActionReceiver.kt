package com.pelnonia.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelnonia.app.BridgeConnectionManager

/** Takes an approval notification's button and sends the chosen label to the PC. */
class ApprovalActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_APPROVE = "com.pelnonia.app.APPROVE"
        const val ACTION_REJECT = "com.pelnonia.app.REJECT"
        const val EXTRA_LABEL = "label"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val label = intent.getStringExtra(EXTRA_LABEL)
        when (intent.action) {
            ACTION_APPROVE -> BridgeConnectionManager.approve(label)
            ACTION_REJECT -> BridgeConnectionManager.reject(label)
            else -> return
        }
        NotificationHelper(context).cancelApprovalNotification()
    }
}
