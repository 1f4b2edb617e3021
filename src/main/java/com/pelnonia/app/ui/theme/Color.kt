package com.pelnonia.app.ui.theme

import androidx.compose.ui.graphics.Color

// One dark palette, matching the web UI's #000 background, #ececec text and #8e8e93 muted text.
val chatBg = Color(0xFF000000)
val chatSurfaceVariant = Color(0xFF1C1C1E)
val chatSurfaceElevated = Color(0xFF2C2C2E)
val chatBorder = Color(0xFF3A3A3C)
val chatMuted = Color(0xFF8E8E93)
val chatAccent = Color(0xFF5EC8FA)

val CursorSidebar = Color(0xFF111113)
val CursorSelected = Color(0xFF2A2D35)
val CursorBorder = Color(0xFF3A3A3C)
val CursorMuted = Color(0xFF8E8E93)
val CursorError = Color(0xFFFF6B6B)
val CursorSuccess = Color(0xFF4CD964)
val CursorWarning = Color(0xFFFFB020)
val HumanBubble = Color(0xFF1F3A5A)
val ToolBubble = Color(0xFF1C1C1E)
