/*
 * Tests the rules directly, without the screens: HistoryManager's order, cap, pinning and
 * deletion, TrackRecord's JSON, StorageCleaner's duplicate rules, MediaDownloadManager's chunked
 * download and AudioPlayerManager's seekBy. record builds records with fixed values, so only the
 * id and, where needed, the file path vary.
 */
package com.privavel.tiyo2mp3

import android.os.Environment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandInServer

/** The rules the jobs rest on: library order and limits, records, cleanup, downloads, seeking. */
class RulesTest : AppTest() {

    /**
     * The URL is built from the id, so copy(url = ...) can give a new record the same URL as an
     * existing one.
     */
    private fun record(id: String, file: String = "/music/$id.mp3") =
        TrackRecord(id, "https://youtu.be/$id", "Title $id", "Artist", "youtube", 60, 1000, file, "", timestamp = 1L)

    @Test
    fun historyKeepsPinnedFirstMovesToTopTrimsToFiftyDeletesAndClears() {
        val history = HistoryManager(app)
        val file = File(app.filesDir, "20.mp3").apply { writeText("x") }
        // 52 adds against a cap of 50 drop the two oldest, 0 and 1, and leave the newest, 51,
        // first. Record 20 gets a real file so its deletion can be checked.
        repeat(52) { history.addRecord(if (it == 20) record("20", file.path) else record("$it")) }
        assertEquals(50, history.getHistory().size)
        assertEquals("51", history.getHistory().first().id)
        assertFalse(history.getHistory().any { it.id == "0" || it.id == "1" })

        assertTrue(history.togglePin("10"))
        history.moveToTop("20")
        // Adding a record with 30's URL replaces 30 instead of duplicating it. The order is then
        // pinned 10, the newest add, 20 moved to top, then 51.
        history.addRecord(record("new").copy(url = "https://youtu.be/30"))
        assertEquals(listOf("10", "new", "20", "51"), history.getHistory().take(4).map { it.id })
        assertFalse(history.getHistory().any { it.id == "30" })

        // Deleting the record named as playing is refused with false; the second call, with no
        // playing id, removes the record and its file.
        assertFalse(history.deleteRecord("20", playingRecordId = "20"))
        assertTrue(history.deleteRecord("20"))
        assertFalse(file.exists())
        // Only the given id survives; null clears everything.
        history.clearAllExceptPlaying("10")
        assertEquals(listOf("10"), history.getHistory().map { it.id })
        history.clearAllExceptPlaying(null)
        assertTrue(history.getHistory().isEmpty())
    }

    @Test
    fun trackRecordJsonRoundTripsAndFillsDefaults() {
        val pinned = record("a", "/music/a.mp3").copy(isPinned = true)
        // Going through a string shows toJson and fromJson agree on every field, isPinned
        // included.
        assertEquals(pinned, TrackRecord.fromJson(JSONObject(pinned.toJson().toString())))

        val bare = TrackRecord.fromJson(JSONObject().put("id", "b"))
        // An object with only an id gets fixed defaults for title, artist and source.
        assertEquals(listOf("Unknown Title", "Unknown Artist", "youtube"), listOf(bare.title, bare.artist, bare.source))
        assertEquals(false, bare.isPinned)
    }

    @Test
    fun cleanupKeepsTheOriginalOrNewestOfEachGroupAndLoneNumberedFiles() {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "TiYo2mp3").apply { mkdirs() }
        fun mp3(name: String, modified: Long) = File(dir, name).apply { writeText("audio"); setLastModified(modified) }
        // Expected result: Song.mp3 is an original, so its copy song (2).mp3 goes even though it
        // is newer and differs in case. Solo (1) has no sibling and stays. Of Other (1) and (2),
        // which have no original, the newer stays. The .pending- file goes. That is three 5-byte
        // files, so CleanResult(3, 15).
        val original = mp3("Song.mp3", 1_000_000)
        val numbered = mp3("song (2).mp3", 9_000_000)
        val lone = mp3("Solo (1).mp3", 1_000_000)
        val older = mp3("Other (1).mp3", 1_000_000)
        val newer = mp3("Other (2).mp3", 5_000_000)
        val pending = mp3(".pending-123-Track.mp3", 1_000_000)

        assertEquals(CleanResult(3, 15L), StorageCleaner.cleanDuplicateFiles(app))
        assertTrue(original.exists() && lone.exists() && newer.exists())
        assertFalse(numbered.exists() || older.exists() || pending.exists())
    }

    @Test
    fun rangedDownloadJoinsItsChunksIntoTheWholeFile() = runBlocking {
        StandInServer.start()
        val source = File(StandInServer.dataDir, "mountain-echo.mp3").readBytes()
        val media = ExtractedMedia(
            "Chunks", "Tester", "youtube", "https://youtu.be/Mntn3cho001",
            "https://rr1---sn-standin.googlevideo.com/videoplayback?file=mountain-echo.mp3", "", 40, "Chunks",
        )
        val percentages = mutableListOf<Int>()
        val saved = MediaDownloadManager.downloadAudio(app, media, { pct, _, _ -> percentages += pct })!!

        val out = File(saved.localFilePath).readBytes()
        // ID3v2 keeps its tag size in bytes 6 to 9 as four 7-bit groups, and the 10-byte header is
        // added to find where audio begins; bytes 0,0,2,1 give 257 + 10 = 267. The audio after
        // each tag must match byte for byte, so the chunks joined with no gap or overlap, while
        // the tags may differ.
        val sourceTag = 10 + (6..9).fold(0) { acc, i -> (acc shl 7) or source[i].toInt() }
        val outTag = 10 + (6..9).fold(0) { acc, i -> (acc shl 7) or out[i].toInt() }
        assertTrue(source.copyOfRange(sourceTag, source.size).contentEquals(out.copyOfRange(outTag, out.size)))
        // The progress callback must finish on 100.
        assertEquals(100, percentages.last())
    }

    @Test
    fun seekByStaysWithinTheTrack() {
        val track = seedTrack("a", "Long", sample = "mountain-echo.mp3")
        AudioPlayerManager.playTrack(app, track)
        idle()
        // From 3 s before the end, +10 s stops at the duration; -60 s from there stops at 0.
        AudioPlayerManager.seekTo(AudioPlayerManager.duration - 3000)
        idle()
        AudioPlayerManager.seekBy(10000)
        idle()
        assertEquals(AudioPlayerManager.duration, AudioPlayerManager.currentPosition)
        AudioPlayerManager.seekBy(-60000)
        idle()
        assertEquals(0, AudioPlayerManager.currentPosition)
    }
}
