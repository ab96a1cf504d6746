/*
 * Covers AudioPlaybackService and the music-folder cleanup. The first test starts playback from
 * the player card and confirms the card started the service. It then builds the service by hand
 * and reads its foreground notification: title, media session token and the three actions. A start
 * command carrying ACTION_NEXT must move the shared AudioPlayerManager on, and the activity's card
 * must follow. The second test plants a numbered duplicate and an empty MP3 twice, once before
 * launch and once before the settings dialog's clean button, and checks that only those files go.
 */
package com.privavel.tiyo2mp3

import android.app.Notification
import android.content.Intent
import android.os.Environment
import android.widget.TextView
import androidx.core.app.NotificationCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Background playback and storage cleanup. */
class PlaybackServiceTest : AppTest() {

    @Test
    fun foregroundServiceNotificationControlsThePlayer() {
        val second = seedTrack("b", "Second")
        val first = seedTrack("a", "First")
        val activity = launch()
        activity.findViewById<android.view.View>(R.id.fl_btn_play_pause).performClick()
        idle()
        assertEquals(first.id, AudioPlayerManager.getCurrentTrack()?.id)
        assertEquals(AudioPlaybackService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // The service is built separately from the start recorded above; startCommand(0, 1) runs
        // onStartCommand with start id 1, which posts the foreground notification read next.
        val controller = Robolectric.buildService(AudioPlaybackService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals("First", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(AudioPlayerManager.getMediaSession()!!.sessionToken.token, notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION))
        // Actions are read by index up to getActionCount; while playing, the middle action is
        // Pause.
        assertEquals(listOf("Previous", "Pause", "Next"), (0 until NotificationCompat.getActionCount(notification)).map { notification.actions[it].title.toString() })

        // withIntent reuses the same service instance, and start id 2 delivers the ACTION_NEXT
        // intent to it.
        controller.withIntent(Intent(app, AudioPlaybackService::class.java).setAction(AudioPlaybackService.ACTION_NEXT)).startCommand(0, 2)
        idle()
        assertEquals(second.id, AudioPlayerManager.getCurrentTrack()?.id)
        assertEquals("Second", activity.findViewById<TextView>(R.id.tv_player_title).text)
        controller.destroy()
    }

    @Test
    fun cleanupAtStartAndOnDemandRemovesNumberedDuplicatesAndEmptyMp3s() {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "TiYo2mp3")
        // copyTo without overwrite throws if Song.mp3 is already there, and it creates the
        // TiYo2mp3 folder when missing.
        val original = File(standin.StandInServer.dataDir, "city-lights.mp3").copyTo(File(dir, "Song.mp3"))
        // Makes one numbered copy of Song.mp3 and one zero-byte Broken.mp3; it is called twice
        // because each cleanup removes both.
        fun junk() = listOf(original.copyTo(File(dir, "Song (1).mp3")), File(dir, "Broken.mp3").apply { writeBytes(ByteArray(0)) })
        val atStart = junk()
        val activity = launch()
        // The start-up cleanup's toast, and the start-up check's, before the button is tried.
        waitUntil { ShadowToast.showedToast(activity.getString(R.string.clean_storage_done)) && ShadowToast.shownToastCount() == 2 }
        assertTrue(original.exists() && atStart.none { it.exists() })

        val onDemand = junk()
        activity.findViewById<android.view.View>(R.id.btn_theme_settings).performClick()
        // The clean button lives in the dialog that the theme settings button opens.
        val cleanButton = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btn_clean_storage)
        // The count is taken before the click so the wait ends on the new toast, not on ones
        // already shown.
        val toasts = ShadowToast.shownToastCount()
        cleanButton.performClick()
        waitUntil { ShadowToast.shownToastCount() > toasts }
        assertEquals(activity.getString(R.string.clean_storage_done), latestToast())
        assertTrue(original.exists() && onDemand.none { it.exists() })

        // A second run finds nothing left to remove and reports the empty message.
        cleanButton.performClick()
        waitUntil { ShadowToast.showedToast(activity.getString(R.string.clean_storage_empty)) }
    }
}
