/*
 * Value holder for a follow-up queue; count is stored apart from items, so nothing keeps them
 * equal.
 */
package com.pelnonia.app.data

data class FollowUpQueue(
    val count: Int = 0,
    val items: List<FollowUpQueueItem> = emptyList(),
    val headerAction: String? = null,
    val hint: String? = null,
    val options: List<FollowUpQueueOption> = emptyList(),
)
