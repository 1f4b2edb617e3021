/*
 * Queue entry pairing an id and an index with its text; the index is not checked against list
 * position.
 */
package com.pelnonia.app.data

data class FollowUpQueueItem(
    val id: String,
    val index: Int,
    val text: String,
)
