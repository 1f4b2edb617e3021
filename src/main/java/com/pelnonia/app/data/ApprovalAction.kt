/*
 * Immutable approval option with a label and a type that defaults to "action".
 */
package com.pelnonia.app.data

data class ApprovalAction(
    val label: String,
    val type: String = "action"
)
