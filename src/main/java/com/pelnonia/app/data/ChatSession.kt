/*
 * Immutable chat session summary, inactive with no preview unless set otherwise.
 */
package com.pelnonia.app.data

data class ChatSession(
    val id: String,
    val title: String,
    val isActive: Boolean = false,
    val preview: String? = null
)
