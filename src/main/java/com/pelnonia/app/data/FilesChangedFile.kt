package com.pelnonia.app.data

/** One row in a "N files changed" summary. */
data class FilesChangedFile(
    val name: String,
    val language: String? = null,
    val additions: Int? = null,
    val deletions: Int? = null,
)
