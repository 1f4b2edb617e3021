/*
 * Running activity with a required label, optional detail and type, and a tool list that defaults
 * to empty.
 */
package com.pelnonia.app.data

data class RunningActivity(
    val label: String,
    val detail: String? = null,
    val type: String? = null,
    val tools: List<RunningTool> = emptyList(),
)
