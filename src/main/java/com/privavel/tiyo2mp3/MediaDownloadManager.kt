/*
 * Downloads a remote audio stream into the app cache, converts it to MP3 and publishes it in the
 * shared music folder, returning a TrackRecord that describes the saved file. downloadAudio drives
 * the pipeline in order: it clears earlier copies, tries a parallel ranged download, falls back to
 * one streaming request, hands the raw file to AudioToMp3Converter, then commits the MP3 through
 * MediaStore on Android Q and later or by a direct file copy before that. All network calls share
 * one OkHttp client. Progress is throttled inside each download path, and failures become a null
 * result while cancellation is rethrown.
 */
package com.privavel.tiyo2mp3

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.media.MediaScannerConnection
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * A singleton whose only shared state is the HTTP client, so concurrent downloads share its
 * connection pool but never progress counters, which are locals of each call.
 */
object MediaDownloadManager {

    private const val TAG = "MediaDownloadMgr"

    /**
     * One client serves every request, so its pool of up to 12 idle connections kept for 5 minutes
     * lets chunk requests to the same host reuse connections. HTTP/2 is listed first, so a server
     * that offers it can carry the parallel ranges over one connection. The 60 s read timeout
     * applies to each socket read, not to a whole chunk.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(12, 5, TimeUnit.MINUTES))
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    // 64KB I/O buffer
    private const val BUFFER_SIZE = 64 * 1024
    
    // Accelerated downloads: 512KB chunks downloaded concurrently
    private const val CHUNK_SIZE = 512 * 1024L
    /**
     * With 4 permits, a 10,485,760-byte file split into 20 chunks has at most 4 range requests in
     * flight; the other coroutines are created at once but wait on the semaphore.
     */
    private const val MAX_CONCURRENT_CHUNKS = 4

    /**
     * Downloads the media's audio stream, converts it to MP3 and saves it to shared music storage,
     * reporting throttled download and conversion progress.
     * Existing files and history entries with the same name are cleared first.
     */
    suspend fun downloadAudio(
        context: Context,
        media: ExtractedMedia,
        onProgress: (percentage: Int, downloadedBytes: Long, totalBytes: Long) -> Unit,
        onConverting: (progressPct: Int) -> Unit = {}
    ): TrackRecord? = withContext(Dispatchers.IO) {
        // The suffix check ignores case, so "Song.MP3" is kept as is while "Song" becomes
        // "Song.mp3"; that one name is used both for cleanup and for the stored entry.
        val fileName = if (media.suggestedFileName.endsWith(".mp3", ignoreCase = true)) {
            media.suggestedFileName
        } else {
            "${media.suggestedFileName}.mp3"
        }

        // 1. Clear duplicate history & existing files on disk
        StorageCleaner.prepareForOverwrite(context, fileName)

        // 2. Download to a temporary raw file
        var rawTempFile: File? = null
        // Both temp references live outside the try so the finally block can delete whatever was
        // created, even when conversion or the commit throws.
        var mp3File: File? = null
        try {
            // Try accelerated concurrent chunk download first
            rawTempFile = tryDownloadAccelerated(context, media, onProgress)

            // Fallback to sequential if accelerated fails
            if (rawTempFile == null) {
                Log.d(TAG, "Falling back to sequential stream download for $fileName")
                // Reached when the server answers the probe without 206, reports a size under 512
                // KB or none that parses, or any chunk fails; in the failure case the accelerated
                // attempt has already deleted its partial file.
                rawTempFile = downloadSequentialToTemp(context, media, onProgress)
            }

            // An empty file counts as failure too, because a sequential body that ends at once
            // still returns a file that exists but holds no bytes.
            if (rawTempFile == null || !rawTempFile.exists() || rawTempFile.length() == 0L) {
                Log.e(TAG, "Raw audio download failed for $fileName")
                return@withContext null
            }

            // 3. Produce a valid MP3 temp file from the raw download
            val outMp3 = File(context.cacheDir, "tiyo_mp3_${System.currentTimeMillis()}.mp3")
            mp3File = outMp3

            // The converter returns its own result holding the file to commit and a duration;
            // result.file is what gets stored, while the finally below deletes outMp3 and the raw
            // file.
            val result = AudioToMp3Converter.ensureValidMp3(
                inputFile = rawTempFile,
                outputMp3File = outMp3,
                title = media.title,
                artist = media.artist,
                album = "TiYo2mp3",
                onProgress = onConverting
            )

            val finalRecord = commitTempFileToStorage(
                context = context,
                mp3File = result.file,
                media = media,
                fileName = fileName,
                resolvedDurationMs = result.durationMs
            )

            return@withContext finalRecord

        } catch (e: CancellationException) {
            // Rethrown instead of mapped to null so the caller's coroutine really stops; the
            // finally block still removes the temp files.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Download/conversion pipeline failed for $fileName", e)
            return@withContext null
        } finally {
            // Runs on every exit, including the early null return; deleting a file that is already
            // gone just returns false.
            rawTempFile?.delete()
            mp3File?.delete()
        }
    }

    /**
     * Accelerated concurrent chunked download using HTTP Range headers.
     * Downloads 512KB chunks in parallel and writes to a pre-allocated temp file.
     * Returns the temp file on success, null on failure (falls back to sequential).
     */
    private suspend fun tryDownloadAccelerated(
        context: Context,
        media: ExtractedMedia,
        onProgress: (percentage: Int, downloadedBytes: Long, totalBytes: Long) -> Unit
    ): File? = withContext(Dispatchers.IO) {
        var rawTempFile: File? = null
        try {
            // First, determine total content length via HEAD-like range request
            val probeRequest = Request.Builder()
                .url(media.audioStreamUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
                .header("Range", "bytes=0-0")
                .header("Accept", "*/*")
                .build()

            // A request for only the first byte probes range support: a 206 reply shows the server
            // honours ranges, and its Content-Range header carries the full size.
            val probeResponse = client.newCall(probeRequest).execute()
            val totalLength: Long
            
            if (probeResponse.code == 206) {
                // Server supports range requests — parse Content-Range: bytes 0-0/TOTAL
                val contentRange = probeResponse.header("Content-Range")
                totalLength = if (!contentRange.isNullOrBlank()) {
                    val slashIdx = contentRange.lastIndexOf('/')
                    if (slashIdx != -1) {
                        // For "bytes 0-0/3145728" the text after the last slash gives 3145728; an
                        // unknown total such as "*" fails toLongOrNull and becomes -1, which the
                        // size check below rejects.
                        contentRange.substring(slashIdx + 1).trim().toLongOrNull() ?: -1L
                    } else {
                        -1L
                    }
                } else {
                    // Try Content-Length as fallback
                    probeResponse.body?.contentLength() ?: -1L
                }
            } else {
                // Server doesn't support ranges
                probeResponse.close()
                // Any other status, including a 200 that carries the whole body, ends the attempt
                // here and the body is left unread.
                return@withContext null
            }
            probeResponse.close()

            // Only use accelerated download for files of at least 512KB
            if (totalLength < CHUNK_SIZE) {
                // A -1 from a failed parse also lands here, so files of unknown size take the
                // sequential path.
                return@withContext null
            }

            Log.d(TAG, "Starting accelerated download: totalLength = $totalLength bytes (${totalLength / 1024 / 1024} MB)")

            // The file is created only after the size checks, so the early null returns above
            // leave nothing in the cache.
            rawTempFile = File(context.cacheDir, "tiyo_accel_${System.currentTimeMillis()}.tmp")
            // Presizing the file lets each chunk seek to its own offset and write on its own,
            // whatever order the chunks finish in.
            RandomAccessFile(rawTempFile, "rw").use { raf ->
                raf.setLength(totalLength)
            }

            // Split into chunk ranges
            data class Chunk(val start: Long, val end: Long)
            val chunks = mutableListOf<Chunk>()
            var pos = 0L
            while (pos < totalLength) {
                // Ranges are inclusive: 1,200,000 bytes yields 0-524287, 524288-1048575 and
                // 1048576-1199999, the last chunk clipped by totalLength - 1.
                val end = minOf(pos + CHUNK_SIZE - 1, totalLength - 1)
                chunks.add(Chunk(pos, end))
                pos = end + 1
            }

            // Shared by all chunk coroutines; lastReportedPct and lastReportTime are plain vars
            // captured by every chunk, which is why they are read and written only inside the
            // synchronized block below.
            val downloadedAtomic = AtomicLong(0L)
            var lastReportedPct = -1
            var lastReportTime = 0L
            val semaphore = Semaphore(MAX_CONCURRENT_CHUNKS)
            
            // coroutineScope makes one failed chunk cancel its siblings and rethrow here, where
            // the outer catch turns the error into a null result and so a sequential fallback.
            coroutineScope {
                val jobs = chunks.map { chunk ->
                    async(Dispatchers.IO) {
                        semaphore.withPermit {
                        // Checked after the permit is taken so a chunk that waited while a sibling
                        // failed does not start a request.
                        ensureActive()
                        val req = Request.Builder()
                            .url(media.audioStreamUrl)
                            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
                            .header("Range", "bytes=${chunk.start}-${chunk.end}")
                            .header("Accept", "*/*")
                            .header("Connection", "keep-alive")
                            .build()

                        // use closes every chunk response, including when the status check or a
                        // write throws.
                        client.newCall(req).execute().use { response ->
                            if (!response.isSuccessful && response.code != 206) {
                                throw IOException("Chunk HTTP error ${response.code}")
                            }

                            val body = response.body ?: throw IOException("Empty chunk body")
                            val buf = ByteArray(BUFFER_SIZE)
                            
                            // Each chunk opens its own RandomAccessFile, so concurrent writers
                            // never share a file pointer; rawTempFile is assigned before the scope
                            // starts, so the !! cannot fail here.
                            RandomAccessFile(rawTempFile!!, "rw").use { randomAccess ->
                                val stream = body.byteStream()
                                randomAccess.seek(chunk.start)
                                
                                var read: Int
                                while (stream.read(buf).also { read = it } != -1) {
                                    ensureActive()
                                    randomAccess.write(buf, 0, read)
                                    
                                    val totalDownloadedNow = downloadedAtomic.addAndGet(read.toLong())
                                    val currentTime = System.currentTimeMillis()
                                    val pct = ((totalDownloadedNow * 100) / totalLength).toInt().coerceIn(0, 100)
                                    // The percentage is over bytes from all chunks together, since
                                    // downloadedAtomic is shared. For example, 1,048,576 of
                                    // 3,145,728 bytes gives 33. Changes are reported at most every
                                    // 100 ms, but 100 always bypasses the throttle so the final
                                    // value reaches the caller.
                                    // Chunks report one at a time and only a rising percentage.
                                    synchronized(downloadedAtomic) {
                                        val shouldReport = (pct > lastReportedPct && currentTime - lastReportTime >= 100L) || (pct == 100)
                                        if (shouldReport) {
                                            lastReportedPct = pct
                                            lastReportTime = currentTime
                                            onProgress(pct, totalDownloadedNow, totalLength)
                                        }
                                    }
                                }
                            }
                        }
                        }
                    }
                }
                // awaitAll returns only after every chunk finished, so the file returned next
                // holds every range.
                jobs.awaitAll()
            }

            rawTempFile
        } catch (e: CancellationException) {
            // Deleted here because the caller's own reference is still null at this point and its
            // finally could not remove this file.
            rawTempFile?.delete()
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Accelerated download failed: ${e.message}, falling back to sequential")
            rawTempFile?.delete()
            return@withContext null
        }
    }

    /**
     * Sequential buffered download fallback.
     */
    private suspend fun downloadSequentialToTemp(
        context: Context,
        media: ExtractedMedia,
        onProgress: (percentage: Int, downloadedBytes: Long, totalBytes: Long) -> Unit
    ): File? = withContext(Dispatchers.IO) {

        // No Range header, so the whole body is fetched in one response; identity encoding keeps
        // the reported content length equal to the bytes read from the stream.
        val request = Request.Builder()
            .url(media.audioStreamUrl)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
            .header("Accept", "*/*")
            .header("Accept-Encoding", "identity") // disable compression for direct byte streaming
            .header("Connection", "keep-alive")
            .build()

        val rawTempFile = File(context.cacheDir, "tiyo_seq_${System.currentTimeMillis()}.tmp")
        var response: Response? = null
        // The value of the try expression is the result; the early null returns inside it still
        // pass through finally, which closes the response.
        return@withContext try {
            response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.e(TAG, "Sequential download failed with HTTP ${response.code}")
                rawTempFile.delete()
                return@withContext null
            }

            val body = response.body ?: run {
                rawTempFile.delete()
                return@withContext null
            }

            // contentLength is -1 when the server sends no length, and the loop then reports only
            // byte counts with -1 as percentage and total.
            val totalBytes = body.contentLength()
            val inputStream = BufferedInputStream(body.byteStream(), BUFFER_SIZE)
            val outStream = BufferedOutputStream(FileOutputStream(rawTempFile), BUFFER_SIZE)

            var bytesWritten = 0L
            var lastReportedPct = -1
            var lastReportTime = 0L
            val buffer = ByteArray(BUFFER_SIZE)
            var read: Int

            inputStream.use { inStream ->
                outStream.use { outS ->
                    while (inStream.read(buffer).also { read = it } != -1) {
                        ensureActive()
                        outS.write(buffer, 0, read)
                        bytesWritten += read

                        val currentTime = System.currentTimeMillis()
                        if (totalBytes > 0) {
                            val pct = ((bytesWritten * 100) / totalBytes).toInt().coerceIn(0, 100)
                            // Unlike the parallel path this reports any change after 150 ms, and
                            // 100 always bypasses the throttle; 750,000 of 3,000,000 bytes gives
                            // 25.
                            val shouldReport = (pct != lastReportedPct && currentTime - lastReportTime >= 150L) || (pct == 100)
                            if (shouldReport) {
                                lastReportedPct = pct
                                lastReportTime = currentTime
                                onProgress(pct, bytesWritten, totalBytes)
                            }
                        } else {
                            // Without a total, reports are limited to one every 250 ms.
                            val shouldReport = currentTime - lastReportTime >= 250L
                            if (shouldReport) {
                                lastReportTime = currentTime
                                onProgress(-1, bytesWritten, -1L)
                            }
                        }
                    }
                    outS.flush()
                }
            }
            rawTempFile
        } catch (e: CancellationException) {
            rawTempFile.delete()
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading audio sequentially", e)
            rawTempFile.delete()
            null
        } finally {
            response?.close()
        }
    }

    private fun commitTempFileToStorage(
        context: Context,
        mp3File: File,
        media: ExtractedMedia,
        fileName: String,
        resolvedDurationMs: Long
    ): TrackRecord? {
        val actualSize = mp3File.length()
        // A converter duration of zero or less falls back to the extracted metadata, so 215
        // seconds becomes 215000 ms; when both are zero no DURATION column is written.
        val exactDurationMs = if (resolvedDurationMs > 0L) resolvedDurationMs else media.durationSeconds * 1000L

        // Setup MediaStore entry targeting external shared music folder
        val savedPathString: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Audio.Media.TITLE, media.title)
                put(MediaStore.Audio.Media.ARTIST, media.artist)
                put(MediaStore.Audio.Media.ALBUM, "TiYo2mp3")
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
                put(MediaStore.Audio.Media.IS_MUSIC, 1)
                if (exactDurationMs > 0) put(MediaStore.Audio.Media.DURATION, exactDurationMs)
                put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/TiYo2mp3")
                // IS_PENDING set to 1 hides the entry from other apps while its bytes are copied;
                // it is cleared after a successful copy.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }

            val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            // If the insert, the stream open or the copy fails, the whole download reports failure
            // with null, and a failed copy's pending entry is deleted.
            val uri = context.contentResolver.insert(collection, contentValues) ?: return null

            // copyTo returns the byte count, so a successful copy is non-null; a null stream from
            // openOutputStream makes the whole expression null and is handled like a thrown error.
            runCatching {
                context.contentResolver.openOutputStream(uri)?.use { outStream ->
                    FileInputStream(mp3File).use { inStream ->
                        inStream.copyTo(outStream, BUFFER_SIZE)
                    }
                }
            }.getOrNull() ?: run {
                context.contentResolver.delete(uri, null, null)
                return null
            }

            // The values are cleared so the update changes only IS_PENDING and does not rewrite
            // the other columns.
            contentValues.clear()
            contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0)
            context.contentResolver.update(uri, contentValues, null, null)

            // The DATA column can be missing or blank; the fallback builds a primary-storage path
            // from the music folder, the app subfolder and the file name.
            savedPathString = queryPathFromMediaStoreUri(context, uri)
                ?: "/storage/emulated/0/${Environment.DIRECTORY_MUSIC}/TiYo2mp3/$fileName"

            // Trigger active visibility scan
            MediaScannerConnection.scanFile(
                context,
                arrayOf(savedPathString),
                arrayOf("audio/mpeg"),
                null
            )
        } else {
            // Before Q the MP3 is copied straight into the public music folder, replacing any file
            // of the same name.
            val publicMusicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            val destinationDir = File(publicMusicDir, "TiYo2mp3")
            if (!destinationDir.exists()) {
                destinationDir.mkdirs()
            }
            val targetFile = File(destinationDir, fileName)
            mp3File.copyTo(targetFile, overwrite = true)
            savedPathString = targetFile.absolutePath

            MediaScannerConnection.scanFile(context, arrayOf(savedPathString), arrayOf("audio/mpeg"), null)
        }

        // Integer division drops the remainder, so 215,400 ms gives 215 seconds.
        val finalDurationSec = if (exactDurationMs > 0) exactDurationMs / 1000L else media.durationSeconds

        // Construct tracking record
        return TrackRecord(
            id = UUID.randomUUID().toString(),
            url = media.originalUrl,
            title = media.title,
            artist = media.artist,
            source = media.source,
            durationSeconds = finalDurationSec,
            fileSizeBytes = actualSize,
            localFilePath = savedPathString,
            thumbnailUrl = media.thumbnailUrl,
            timestamp = System.currentTimeMillis(),
            isPinned = false
        )
    }

    /**
     * Returns null when the cursor is empty, the column is absent or the value is blank, or the
     * query throws; the return inside use leaves the function and still closes the cursor.
     */
    private fun queryPathFromMediaStoreUri(context: Context, uri: Uri): String? {
        return try {
            val projection = arrayOf(MediaStore.Audio.Media.DATA)
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                    if (columnIndex >= 0) {
                        val value = cursor.getString(columnIndex)
                        if (!value.isNullOrBlank()) return value
                    }
                }
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to query MediaStore path for $uri: ${e.message}")
            null
        }
    }
}
