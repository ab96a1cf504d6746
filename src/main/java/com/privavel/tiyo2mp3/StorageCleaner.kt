package com.privavel.tiyo2mp3

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import java.io.File
import java.util.regex.Pattern

/**
 * Scans the TiYo2mp3 output folder and deletes duplicate MP3 files.
 * Keeps the original-named file and removes numbered variants like:
 *   "Song (1).mp3", "Song (2).mp3", etc.
 */
object StorageCleaner {

    private const val TAG = "StorageCleaner"

    /** Matches patterns like "Title (1).mp3", "Title (2).mp3" */
    private val DUPLICATE_PATTERN = Pattern.compile("""^(.*?)(?:\s*\((\d+)\))\.mp3$""", Pattern.CASE_INSENSITIVE)

    /**
     * Scans the public Music/TiYo2mp3 folder and removes:
     * - Pending and .tmp files
     * - Numbered duplicate files (e.g. "Title (1).mp3", "Title (2).mp3")
     * - Empty/0-byte .mp3 files (failed downloads)
     * Keeps the original un-numbered version of each file.
     * Returns the number of files deleted and the total size freed.
     */
    fun cleanDuplicateFiles(context: Context): CleanResult {
        var deletedCount = 0
        var freedBytes   = 0L

        try {
            val baseDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "TiYo2mp3")
            if (!baseDir.exists() || !baseDir.isDirectory) return CleanResult(0, 0L)

            val allFiles = baseDir.listFiles() ?: return CleanResult(0, 0L)

            // Pass 1: Delete pending (temp) and corrupted (0-byte) files
            val tempAndCorruptFiles = allFiles.filter { 
                it.name.startsWith(".pending-") || 
                it.name.endsWith(".tmp") ||
                (it.name.endsWith(".mp3") && it.length() == 0L)
            }
            for (file in tempAndCorruptFiles) {
                // The size is read before deleting, because length() reports 0 once the file is
                // gone.
                val size = file.length()
                // If delete fails, the file is skipped and neither counter changes.
                if (file.delete()) {
                    deletedCount++
                    freedBytes += size
                    deleteFromMediaStore(context, file.name)
                    Log.d(TAG, "Removed temp/corrupted file: ${file.name}")
                }
            }

            // Pass 2: Group remaining files by base name to find duplicates
            val mp3Files = baseDir.listFiles { f -> f.isFile && f.name.endsWith(".mp3", true) } ?: emptyArray()
            val groups   = mutableMapOf<String, MutableList<File>>()

            for (file in mp3Files) {
                val matcher = DUPLICATE_PATTERN.matcher(file.name)
                if (matcher.matches()) {
                    val base = matcher.group(1)?.trim() ?: file.name.removeSuffix(".mp3")
                    // Grouping is case-insensitive on the trimmed base. For example, "Song
                    // (1).mp3", "song (2).mp3" and "Song.mp3" all share the key "song".
                    groups.getOrPut(base.lowercase()) { mutableListOf() }.add(file)
                } else {
                    val base = file.name.removeSuffix(".mp3").trim().lowercase()
                    groups.getOrPut(base) { mutableListOf() }.add(file)
                }
            }

            for (entry in groups) {
                val files = entry.value
                // A lone file has no duplicate, so it is always kept, even if it is numbered.
                if (files.size <= 1) continue

                // Sort: non-numbered file first (highest priority to keep), then newest first
                val sorted = files.sortedByDescending { f ->
                    if (!DUPLICATE_PATTERN.matcher(f.name).matches()) 1_000_000_000_000L + f.lastModified()
                    else f.lastModified()
                }

                val keeper = sorted.first()
                val dupes  = sorted.drop(1)

                for (dupe in dupes) {
                    val size = dupe.length()
                    if (dupe.delete()) {
                        deletedCount++
                        freedBytes += size
                        deleteFromMediaStore(context, dupe.name)
                        Log.d(TAG, "Deleted duplicate file: ${dupe.name} (kept: ${keeper.name})")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning duplicate files", e)
        }

        return CleanResult(deletedCount, freedBytes)
    }

    /**
     * On-demand cleanup (theme dialog). Runs on the caller's background thread; the outcome is
     * shown on the main thread.
     */
    fun executeCleanup(activity: Activity) {
        val result = cleanDuplicateFiles(activity.applicationContext)
        activity.runOnUiThread {
            if (result.filesRemoved > 0) {
                notifyCleanupRemoved(activity)
            } else {
                Toast.makeText(activity, activity.getString(R.string.clean_storage_empty), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun notifyCleanupRemoved(activity: Activity) {
        Toast.makeText(activity, activity.getString(R.string.clean_storage_done), Toast.LENGTH_SHORT).show()
    }

    /**
     * Remove a row from MediaStore so the file is no longer indexed.
     * Handles both Android Q+ (with RELATIVE_PATH) and older APIs.
     */
    fun deleteFromMediaStore(context: Context, displayName: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Limits the match to rows whose relative path contains "TiYo2mp3".
                val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                context.contentResolver.delete(
                    collection,
                    "${MediaStore.Audio.Media.DISPLAY_NAME} = ? AND ${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?",
                    arrayOf(displayName, "%TiYo2mp3%")
                )
            } else {
                // Limits the match to rows whose file path lies in a "TiYo2mp3" folder, so a file
                // with the same name in another folder is left alone.
                @Suppress("DEPRECATION")
                context.contentResolver.delete(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    "${MediaStore.Audio.Media.DISPLAY_NAME} = ? AND ${MediaStore.Audio.Media.DATA} LIKE ?",
                    arrayOf(displayName, "%/TiYo2mp3/%")
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to delete MediaStore row for $displayName: ${e.message}")
        }
    }

    /**
     * Physical delete AND MediaStore purge for a single file before overwriting.
     */
    fun prepareForOverwrite(context: Context, fileName: String) {
        try {
            val baseDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "TiYo2mp3")
            val targetFile = File(baseDir, fileName)
            
            // 1. Physical delete if exists
            if (targetFile.exists()) {
                // The delete result is ignored. The MediaStore purge runs whether or not the file
                // existed.
                targetFile.delete()
            }

            // 2. Remove from MediaStore
            deleteFromMediaStore(context, fileName)
        } catch (e: Exception) {
            Log.w(TAG, "prepareForOverwrite error for $fileName: ${e.message}")
        }
    }
}
