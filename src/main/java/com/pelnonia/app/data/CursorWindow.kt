/*
 * Describes one window by id, title, workspace name and url.
 */
package com.pelnonia.app.data

data class CursorWindow(
    val id: String,
    val title: String,
    val workspaceName: String,
    val url: String = "",
)
