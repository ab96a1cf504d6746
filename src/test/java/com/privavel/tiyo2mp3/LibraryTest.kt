/*
 * Checks the library list and the track-details bottom sheet on MainActivity against seeded
 * records. Tests seed tracks with seedTrack before launch. They then act on rows or on the sheet,
 * found by the tag TrackDetailBottomSheet, and answer confirmation dialogs through confirm.
 * Finally they assert on HistoryManager's stored order, AudioPlayerManager's current track, the
 * file system, MediaStore rows and the intents the screen started. After each click the main
 * looper must be idled before dialogs, sheets and their results can be seen.
 */
package com.privavel.tiyo2mp3

import android.content.ClipboardManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Library rows and the track-details sheet. */
class LibraryTest : AppTest() {

    /**
     * Matches the exact title; first throws if no row has it, so a missing title fails the test
     * here.
     */
    private fun MainActivity.row(title: String) = rows().first { it.findViewById<TextView>(R.id.tv_title).text == title }

    /** Long-presses the row, as a user opens a track's details. */
    private fun MainActivity.openSheet(title: String): View {
        row(title).performLongClick()
        idle()
        // idle() lets the fragment transaction commit; without it findFragmentByTag would still be
        // null and the !! would throw.
        return supportFragmentManager.findFragmentByTag("TrackDetailBottomSheet")!!.requireView()
    }

    /**
     * Taps the positive button of the most recent AlertDialog, then idles so the confirmed delete
     * or clear has finished before any assertion.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Inserts a MediaStore audio row under Music/TiYo2mp3/ with the seeded file's name, so
     * deleting the track can be shown to remove that row as well.
     */
    private fun mediaStoreRow(name: String): Uri = app.contentResolver.insert(
        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
        ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, name)
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/TiYo2mp3/")
        },
    )!!

    /** What the sheet started, wherever the host recorded it. */
    private fun started(activity: MainActivity) = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity

    /**
     * Counts the rows the resolver returns for the uri; 0 after a delete means the entry is gone.
     */
    private fun count(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun rowsPlayPinDeleteAndClearAll() {
        val first = seedTrack("a", "First")
        seedTrack("b", "Second", source = "tiktok")
        val stored = mediaStoreRow("First.mp3")
        val activity = launch()
        // The header counts the two seeded records.
        assertEquals("Library (2)", activity.findViewById<TextView>(R.id.tv_history_count).text)
        assertEquals("TT", activity.row("Second").findViewById<TextView>(R.id.tv_source_badge).text)
        assertEquals("Artist a • 00:06 • 0.1 MB", activity.row("First").findViewById<TextView>(R.id.tv_artist_meta).text)

        // A tap plays the track but leaves the stored order as it was.
        activity.row("First").performClick()
        idle()
        assertEquals(listOf("a", "b"), HistoryManager(app).getHistory().map { it.id })
        assertEquals("a", AudioPlayerManager.getCurrentTrack()?.id)

        // Pinning b moves it above the unpinned a and shows its pin icon.
        activity.row("Second").click(R.id.btn_pin)
        assertEquals(listOf("b", "a"), HistoryManager(app).getHistory().map { it.id })
        assertEquals(View.VISIBLE, activity.row("Second").findViewById<View>(R.id.tv_pinned_icon).visibility)

        // Deleting the track that is playing stops it. The current track becomes null, the card
        // falls back to No track selected, and both the MP3 and its MediaStore row are removed.
        activity.row("First").click(R.id.btn_delete)
        confirm()
        assertEquals(null, AudioPlayerManager.getCurrentTrack())
        assertEquals("No track selected", activity.findViewById<TextView>(R.id.tv_player_title).text)
        assertFalse(File(first.localFilePath).exists())
        assertEquals(0, count(stored))
        assertEquals(listOf("b"), HistoryManager(app).getHistory().map { it.id })

        // Clear all, once confirmed, empties the library and shows the empty-state layout.
        activity.findViewById<View>(R.id.btn_clear_all).performClick()
        confirm()
        assertTrue(HistoryManager(app).getHistory().isEmpty())
        assertTrue(activity.visible(R.id.layout_empty_history))
    }

    @Test
    fun detailSheetCopiesAndSharesLinkAndFileThenPlays() {
        val track = seedTrack("a", "First")
        val activity = launch()
        val sheet = activity.openSheet("First")
        assertEquals("Duration: 00:06", sheet.findViewById<TextView>(R.id.tv_detail_duration).text)
        // The path line shows the stored localFilePath unchanged.
        assertEquals(track.localFilePath, sheet.findViewById<TextView>(R.id.tv_detail_path).text)

        sheet.click(R.id.btn_copy_url)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(track.url, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Link copied", latestToast())

        // The link is shared as text wrapped in a chooser; the text is the title, a newline, then
        // the URL.
        sheet.click(R.id.btn_share_url)
        val shareLink = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, shareLink.action)
        assertEquals("First\n${track.url}", shareLink.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        sheet.click(R.id.btn_share_file)
        val shareFile = started(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The file goes out as a content URI under the com.privavel.tiyo2mp3.provider authority,
        // built from the Music/TiYo2mp3 path, not as a file path.
        assertEquals("content://com.privavel.tiyo2mp3.provider/music/TiYo2mp3/First.mp3", shareFile.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        val mp3 = File(track.localFilePath)
        val away = File(mp3.path + ".away")
        // Moving the MP3 aside makes sharing fail with the missing-file toast; it is moved back so
        // the play check below runs with the file in place.
        mp3.renameTo(away)
        sheet.click(R.id.btn_share_file)
        assertEquals("The MP3 file no longer exists", latestToast())
        away.renameTo(mp3)

        sheet.click(R.id.btn_detail_play)
        assertEquals("a", AudioPlayerManager.getCurrentTrack()?.id)
        assertTrue(AudioPlayerManager.isPlaying)
    }

    @Test
    fun detailSheetClosesWhenTheScreenIsRecreated() {
        seedTrack("a", "First")
        // launchController keeps the ActivityController so recreate can rebuild the screen;
        // afterwards the new fragment manager must hold no sheet.
        val controller = launchController()
        controller.get().openSheet("First")
        controller.recreate()
        idle()
        assertEquals(null, controller.get().supportFragmentManager.findFragmentByTag("TrackDetailBottomSheet"))
    }

    @Test
    fun detailSheetRedownloadsAndAsksBeforeDeleting() {
        val track = seedTrack("a", "First")
        val activity = launch()
        val sheet = activity.openSheet("First")
        // Redownload puts the track's URL in the link field and starts a download at once; it is
        // cancelled so nothing keeps running after the test.
        sheet.findViewById<View>(R.id.btn_detail_redownload).performClick()
        assertEquals(track.url, activity.findViewById<TextView>(R.id.et_url).text.toString())
        assertTrue(activity.visible(R.id.layout_download_progress))
        activity.findViewById<View>(R.id.btn_cancel_download).performClick()

        // The sheet's delete only asks first, and the dialog quotes the track title.
        activity.openSheet("First").click(R.id.btn_detail_delete)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete \"First\" and its MP3 file?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }
}
