package com.pelnonia.app.data

/** A "N files changed" summary. */
data class FilesChangedSummary(
    val count: Int = 0,
    val files: List<FilesChangedFile> = emptyList(),
    val hasReview: Boolean = false,
)
