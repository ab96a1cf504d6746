/*
 * Stores the track history as one JSON array string in a private SharedPreferences file, alongside
 * playback and appearance settings. Every history change follows the same cycle: getHistory parses
 * the whole array and puts pinned records first, the method edits that list, and saveList writes
 * the whole array back. List position is the display order, with pinned entries first and then the
 * rest in stored order. Deleting or clearing records also removes their downloaded files from
 * disk.
 */
package com.privavel.tiyo2mp3

import android.content.Context
import android.content.SharedPreferences

import java.io.File

import org.json.JSONArray

class HistoryManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("tiyo2mp3_history", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_HISTORY = "track_history"
        private const val KEY_REPEAT_ENABLED = "repeat_enabled"
        private const val KEY_PREFERRED_SPEED = "preferred_speed"
        private const val KEY_APP_THEME = "app_theme" 
        private const val KEY_CUSTOM_BG_PATH = "custom_bg_path" 
        private const val KEY_BG_BLUR_PERCENT = "bg_blur_percent" 
        // Cap applied only when a record is added; other operations never grow the list.
        const val MAX_HISTORY_ITEMS = 50
    }

    var theme: String
        get() = prefs.getString(KEY_APP_THEME, "xianxia_peach") ?: "xianxia_peach"
        set(value) = prefs.edit().putString(KEY_APP_THEME, value).apply()

    /**
     * Passing null to putString removes the key, so the getter then returns null again.
     */
    var customBgPath: String?
        get() = prefs.getString(KEY_CUSTOM_BG_PATH, null)
        set(value) = prefs.edit().putString(KEY_CUSTOM_BG_PATH, value).apply()

    // Stored as a percentage, clamped to 0..100
    var bgBlurPercent: Int
        get() = prefs.getInt(KEY_BG_BLUR_PERCENT, 40)
        set(value) = prefs.edit().putInt(KEY_BG_BLUR_PERCENT, value.coerceIn(0, 100)).apply()

    var preferredSpeed: Float
        get() = prefs.getFloat(KEY_PREFERRED_SPEED, 1.0f)
        set(value) = prefs.edit().putFloat(KEY_PREFERRED_SPEED, value).apply()

    var repeatEnabled: Boolean
        get() = prefs.getBoolean(KEY_REPEAT_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_REPEAT_ENABLED, value).apply()

    /**
     * If parsing fails partway, the records read before the failure are still returned. The sort
     * is stable and true ranks above false, so pinned records come first and keep their stored
     * relative order.
     */
    fun getHistory(): List<TrackRecord> {
        val jsonStr = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        val list = mutableListOf<TrackRecord>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                list.add(TrackRecord.fromJson(arr.getJSONObject(i)))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list.sortedByDescending { it.isPinned }
    }

    fun addRecord(record: TrackRecord) {
        val list = getHistory().toMutableList()
        // Drops any earlier entry matching on either the URL or the local file path, so re-adding
        // the same track replaces it instead of duplicating it.
        list.removeAll { it.url == record.url || it.localFilePath == record.localFilePath }
        // An unpinned record placed at index 0 still sorts after all pinned ones on the next read.
        list.add(0, record) 
        
        // Trims from the tail, so the oldest unpinned entries are dropped from the list first.
        if (list.size > MAX_HISTORY_ITEMS) {
            saveList(list.take(MAX_HISTORY_ITEMS))
        } else {
            saveList(list)
        }
    }

    fun moveToTop(record: TrackRecord) {
        moveToTop(record.id)
    }

    fun moveToTop(recordId: String) {
        val list = getHistory().toMutableList()
        val index = list.indexOfFirst { it.id == recordId }
        // Index 0 is already at the top and -1 means not found; neither case writes anything.
        if (index > 0) {
            val item = list.removeAt(index)
            list.add(0, item)
            saveList(list)
        }
    }

    fun isRecordPlaying(record: TrackRecord, activeRecord: TrackRecord?): Boolean {
        // Each identifier counts only when non-blank, so two records that both have an empty id,
        // URL or path are not treated as the same track.
        if (activeRecord == null) return false
        
        // Compare by record ID
        if (record.id.isNotBlank() && record.id == activeRecord.id) return true
        // Compare by source URL
        if (record.url.isNotBlank() && record.url == activeRecord.url) return true
        // Compare by local file path
        if (record.localFilePath.isNotBlank() && record.localFilePath == activeRecord.localFilePath) return true
        
        return false
    }

    /**
     * Deletes a track by object overload
     */
    fun deleteRecord(record: TrackRecord, playingRecord: TrackRecord? = null): Boolean {
        // Only the ids are compared, so the playing-track guard depends on the id field alone.
        return deleteRecord(record.id, playingRecord?.id)
    }

    fun deleteRecord(recordId: String, playingRecordId: String? = null): Boolean {
        // Block deletion if ID matches the active playing track ID
        if (playingRecordId != null && recordId == playingRecordId) {
            return false
        }

        val list = getHistory().toMutableList()
        // An unknown id returns false without writing, while a known id returns true even if the
        // file could not be removed.
        val record = list.find { it.id == recordId } ?: return false

        list.remove(record)

        // Physical cleanup of the downloaded file
        try {
            val file = File(record.localFilePath)
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
        }

        saveList(list)
        return true
    }

    fun clearAllExceptPlaying(playingRecordId: String? = null) {
        val list = getHistory()
        // With a null playingRecordId no record matches, so the whole history is emptied.
        // Duplicate ids of the playing track are all kept.
        val keptRecords = list.filter { it.id == playingRecordId }
        
        // Clean up physical files for all tracks EXCEPT the one playing
        for (rec in list) {
            // Files are skipped only for the kept id; every other record's file is deleted whether
            // or not it exists under another entry.
            if (rec.id != playingRecordId) {
                try {
                    val file = File(rec.localFilePath)
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (e: Exception) {
                }
            }
        }

        saveList(keptRecords)
    }

    fun clearHistory(playingRecord: TrackRecord? = null) {
        clearAllExceptPlaying(playingRecord?.id)
    }

    fun togglePin(record: TrackRecord): Boolean {
        return togglePin(record.id)
    }

    /**
     * Returns the new pinned state; false is also returned when the id is not found.
     */
    fun togglePin(recordId: String): Boolean {
        val list = getHistory().toMutableList()
        val index = list.indexOfFirst { it.id == recordId }
        if (index != -1) {
            val item = list[index]
            val newState = !item.isPinned
            val updatedItem = item.copy(isPinned = newState)
            list.removeAt(index)
            
            if (newState) {
                // A newly pinned record goes to the very front of the pinned block.
                list.add(0, updatedItem)
            } else {
                // Unpinning puts the record right after the remaining pinned entries. For example,
                // unpinning P1 in [P1, P2, U1] gives [P2, P1, U1], and if every other entry is
                // pinned it goes to the end.
                val insertIndex = list.indexOfFirst { !it.isPinned }
                if (insertIndex != -1) {
                    list.add(insertIndex, updatedItem)
                } else {
                    list.add(updatedItem)
                }
            }
            saveList(list)
            return newState
        }
        return false
    }

    private fun saveList(list: List<TrackRecord>) {
        val arr = JSONArray()
        for (item in list) {
            arr.put(item.toJson())
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getHistory call right after this sees the new list.
        prefs.edit().putString(KEY_HISTORY, arr.toString()).apply()
    }
}
