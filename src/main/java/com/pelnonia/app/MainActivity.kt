package com.pelnonia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.pelnonia.app.notifications.NotificationHelper
import com.pelnonia.app.ui.MainViewModel
import com.pelnonia.app.ui.PelnoniaApp
import com.pelnonia.app.ui.theme.chatAccent
import com.pelnonia.app.ui.theme.chatBg
import com.pelnonia.app.ui.theme.chatSurfaceVariant

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = chatAccent,
                    background = chatBg,
                    surface = chatBg,
                    surfaceVariant = chatSurfaceVariant,
                    onBackground = Color(0xFFECECEC),
                    onSurface = Color(0xFFECECEC),
                ),
            ) {
                PelnoniaApp(viewModel = viewModel, onRequestInstallPermission = { startActivity(it) })
            }
        }
        openChatFrom(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openChatFrom(intent)
    }

    /** A notification's "View chat" brings the chat title to switch to. */
    private fun openChatFrom(intent: Intent?) {
        val chat = intent?.getStringExtra(NotificationHelper.EXTRA_CHAT_TITLE) ?: return
        viewModel.onViewChatFromNotification(chat)
    }
}
