/*
 * At process start, registers the foreground tracker and creates the app's notification channels.
 */
package com.pelnonia.app

import android.app.Application
import com.pelnonia.app.notifications.NotificationHelper

class PelnoniaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppVisibility.init(this)
        NotificationHelper(this).createChannels()
    }
}
