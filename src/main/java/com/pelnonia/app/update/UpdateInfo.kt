/*
 * Immutable value grouping a version name, numeric version code, APK URL and nullable release
 * notes.
 */
package com.pelnonia.app.update

data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val releaseNotes: String?
)
