/*
 * Describes an app release: version, notes, download locations and an optional SHA-256.
 */
package com.dalmeria.app.data.model

data class AppReleaseInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String = "",
    val downloadUrl: String = "",
    val webDownloadPage: String = "",
    val sha256: String? = null
)
