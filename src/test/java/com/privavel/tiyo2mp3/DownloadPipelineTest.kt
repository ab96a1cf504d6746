/*
 * Runs a full download through MainActivity and checks what it leaves behind. Each test starts the
 * screen, or ShareActivity for shared text. It then waits on the main looper until the progress
 * panel hides. Finally it reads the stored library through HistoryManager and checks the saved
 * file, the toast, the player state and the library row. StandInServer is started before every
 * test, so each download here runs with it already up.
 */
package com.privavel.tiyo2mp3

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Downloading a link, sharing one from another app, and a failed download, through the stand-in servers. */
class DownloadPipelineTest : AppTest() {

    @Before
    fun startStandIn() {
        StandInServer.start()
    }

    /**
     * Types the link, taps download, then blocks until the progress panel is hidden. The panel
     * hides on success and on failure alike, so callers must check the outcome themselves.
     */
    private fun MainActivity.download(link: String) {
        findViewById<EditText>(R.id.et_url).setText(link)
        findViewById<TextView>(R.id.btn_download).performClick()
        waitUntil { !visible(R.id.layout_download_progress) }
    }

    @Test
    fun youTubeLinkEndsAsPlayingLibraryRowThroughRangedDownload() {
        val activity = launch()
        // The extra t=3 parameter does not change which video is fetched; the title asserted below
        // is the same one the plain link gives.
        activity.download("https://www.youtube.com/watch?v=Mntn3cho001&t=3")

        val record = HistoryManager(activity).getHistory().single()
        assertEquals("Mountain Echo (Live Session)", record.title)
        assertEquals("youtube", record.source)
        assertEquals(40L, record.durationSeconds)
        val file = File(record.localFilePath)
        assertTrue(file.name.startsWith("Mountain Echo (Live Session)") && file.name.endsWith(".mp3"))
        // 512 * 1024 is 524288 bytes; a file at least this large shows the whole body was saved,
        // not just a tag or a short fragment.
        assertTrue(file.length() > 512 * 1024)
        assertEquals(activity.getString(R.string.download_success), latestToast())
        assertTrue(AudioPlayerManager.isPlaying)
        val row = activity.rows().single()
        assertEquals("YT", row.findViewById<TextView>(R.id.tv_source_badge).text)
        // The meta line joins artist, mm:ss duration and size in MB to one decimal, so 40 seconds
        // reads 00:40.
        assertEquals("Stand-in Studio • 00:40 • 0.6 MB", row.findViewById<TextView>(R.id.tv_artist_meta).text.toString())
    }

    @Test
    fun sharedTikTokShortLinkIsTranscodedFromWavAndPlays() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Look at this https://vm.tiktok.com/ZMdance01/ !")
        // setup() runs the whole lifecycle; ShareActivity must pull the URL out of the surrounding
        // words, forward it and finish straight away.
        val shareActivity = Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()
        assertTrue(shareActivity.isFinishing)
        // The forwarded intent is read from the application's shadow, where the start was
        // recorded.
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals("https://vm.tiktok.com/ZMdance01/", forwarded.getStringExtra(MainActivity.EXTRA_AUTO_DOWNLOAD_URL))

        // Launching with the forwarded extra starts the download by itself, so there is no click
        // before the wait.
        val activity = launch(forwarded)
        waitUntil { !activity.visible(R.id.layout_download_progress) }

        val record = HistoryManager(activity).getHistory().single()
        assertEquals("tiktok", record.source)
        assertEquals("loop.maker", record.artist)
        assertEquals(3L, record.durationSeconds)
        val mp3 = File(record.localFilePath).readBytes()
        // The saved bytes open with an ID3 tag, so the WAV source was written out as a tagged MP3
        // rather than copied as is.
        assertEquals("ID3", String(mp3, 0, 3))
        assertTrue(AudioPlayerManager.isPlaying)
        assertEquals("TT", activity.rows().single().findViewById<TextView>(R.id.tv_source_badge).text)
    }

    @Test
    fun unknownVideoEndsInDownloadFailedPanel() {
        val activity = launch()
        // The short youtu.be form with an id the server does not know; the failure must show the
        // error panel and save no record.
        activity.download("https://youtu.be/Unknown0000")

        assertTrue(activity.visible(R.id.layout_download_error))
        assertEquals(activity.getString(R.string.download_failed), activity.findViewById<TextView>(R.id.tv_download_error_msg).text)
        assertTrue(HistoryManager(activity).getHistory().isEmpty())
    }
}
