/*
 * Holds one downloaded track and converts it to and from a JSONObject using the same eleven keys.
 * fromJson fills each missing key with a default, so an incomplete entry still yields a full
 * record.
 */
package com.privavel.tiyo2mp3

import org.json.JSONObject

/**
 * isPinned is the only mutable property, and timestamp defaults to the time the object is created.
 */
data class TrackRecord(
    val id: String,
    val url: String,
    val title: String,
    val artist: String,
    val source: String, // "tiktok" or "youtube"
    val durationSeconds: Long,
    val fileSizeBytes: Long,
    val localFilePath: String,
    val thumbnailUrl: String,
    val timestamp: Long = System.currentTimeMillis(),
    var isPinned: Boolean = false
) {
    /**
     * Every property is written, so passing the result to fromJson rebuilds an equal record.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("url", url)
            put("title", title)
            put("artist", artist)
            put("source", source)
            put("durationSeconds", durationSeconds)
            put("fileSizeBytes", fileSizeBytes)
            put("localFilePath", localFilePath)
            put("thumbnailUrl", thumbnailUrl)
            put("timestamp", timestamp)
            put("isPinned", isPinned)
        }
    }

    companion object {
        /**
         * Missing keys fall back to defaults: id and timestamp to the current time in
         * milliseconds, text fields to empty or placeholder strings, source to youtube, numbers to
         * 0 and isPinned to false. Two entries that both lack an id and are read in the same
         * millisecond get the same id.
         */
        fun fromJson(json: JSONObject): TrackRecord {
            return TrackRecord(
                id = json.optString("id", System.currentTimeMillis().toString()),
                url = json.optString("url", ""),
                title = json.optString("title", "Unknown Title"),
                artist = json.optString("artist", "Unknown Artist"),
                source = json.optString("source", "youtube"),
                durationSeconds = json.optLong("durationSeconds", 0L),
                fileSizeBytes = json.optLong("fileSizeBytes", 0L),
                localFilePath = json.optString("localFilePath", ""),
                thumbnailUrl = json.optString("thumbnailUrl", ""),
                timestamp = json.optLong("timestamp", System.currentTimeMillis()),
                isPinned = json.optBoolean("isPinned", false)
            )
        }
    }
}
