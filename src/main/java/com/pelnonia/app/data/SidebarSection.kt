/*
 * Describes one sidebar section, which is an expanded workspace by default, with its chats.
 */
package com.pelnonia.app.data

data class SidebarSection(
    val id: String,
    val name: String,
    val type: String = "workspace",
    val expanded: Boolean = true,
    val chats: List<ChatSession> = emptyList()
)
