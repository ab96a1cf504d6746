package com.privavel.tiyo2mp3

/**
 * One release described by the update server's version.json. fileSize and releaseDate are shown
 * as given, so they stay text.
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val downloadUrl: String,
    val changelog: String,
    val forceUpdate: Boolean,
    val fileSize: String,
    val releaseDate: String,
    val minSdkVersion: Int
)
