/*
 * Tool entry whose type falls back to "tool" when omitted, while detail and command default to
 * null.
 */
package com.pelnonia.app.data

data class RunningTool(
    val id: String,
    val type: String = "tool",
    val label: String,
    val detail: String? = null,
    val command: String? = null,
)
