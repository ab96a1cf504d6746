package com.privavel.tiyo2mp3

/**
 * Ajratib olingan media ma'lumotlari.
 */
data class ExtractedMedia(
    val title: String,
    val artist: String,
    val source: String,
    val originalUrl: String,
    val audioStreamUrl: String,
    val thumbnailUrl: String,
    val durationSeconds: Long = 0L,
    val suggestedFileName: String = ""
)
