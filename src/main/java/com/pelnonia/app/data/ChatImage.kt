/*
 * Image record whose four fields are all optional and default to null.
 */
package com.pelnonia.app.data

data class ChatImage(
    val data: String? = null,
    val mime: String? = null,
    val url: String? = null,
    val name: String? = null
)
