package com.pelnonia.app.data

/** One choice offered by the follow-up queue's header. */
data class FollowUpQueueOption(
    val id: String,
    val label: String,
)
