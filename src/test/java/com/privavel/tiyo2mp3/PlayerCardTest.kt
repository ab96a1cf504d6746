/*
 * Exercises the player card's buttons on MainActivity and checks the results in AudioPlayerManager
 * and the card's own views. Time moves only through advance, which idles the main looper for the
 * given seconds so progress ticks and track endings happen. Each check reads the shared player
 * state right after the click that should change it.
 */
package com.privavel.tiyo2mp3

import android.os.Looper
import android.util.TypedValue
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The player card's controls, through MainActivity and AudioPlayerManager. */
class PlayerCardTest : AppTest() {

    /**
     * idleFor runs every task the main looper has scheduled within that span of simulated time, so
     * playback position and completion move forward.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun playPauseWithAnEmptyLibraryOnlyToasts() {
        // With no tracks, play/pause selects nothing and only shows the toast.
        launch().click(R.id.fl_btn_play_pause)
        assertEquals(null, AudioPlayerManager.getCurrentTrack())
        assertEquals("No track selected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun controlsPlaySeekChangeSpeedAndLoop() {
        // Both tracks use the same sample, which the download test records as 40 seconds long, so
        // each 45-second advance below runs past its end.
        seedTrack("b", "Second", sample = "mountain-echo.mp3")
        seedTrack("a", "First", sample = "mountain-echo.mp3")
        val activity = launch()

        activity.click(R.id.fl_btn_play_pause)
        assertEquals("a", AudioPlayerManager.getCurrentTrack()?.id)
        assertTrue(AudioPlayerManager.isPlaying)
        activity.click(R.id.fl_btn_play_pause)
        assertEquals("Paused", activity.findViewById<TextView>(R.id.tv_player_status).text)
        activity.click(R.id.fl_btn_play_pause)
        advance(3)

        val before = AudioPlayerManager.currentPosition
        // Forward adds exactly 10000 ms; from about 13 s, two rewinds reach 0, so rewinding stops
        // at the start instead of going negative.
        activity.click(R.id.btn_player_forward)
        assertEquals(before + 10000, AudioPlayerManager.currentPosition)
        activity.click(R.id.btn_player_rewind)
        activity.click(R.id.btn_player_rewind)
        assertEquals(0, AudioPlayerManager.currentPosition)

        val seekBar = activity.findViewById<SeekBar>(R.id.sb_player)
        val drag = shadowOf(seekBar).onSeekBarChangeListener
        // Between start and stop tracking, progress updates must not move the thumb away from
        // where it was dragged.
        drag.onStartTrackingTouch(seekBar)
        seekBar.progress = 500
        advance(1)
        // Progress ticks arrive while the finger holds the thumb; it stays where it was dragged.
        assertEquals(500, seekBar.progress)
        drag.onStopTrackingTouch(seekBar)
        idle()
        // Releasing at 500 seeks to half the duration, so the bar runs from 0 to 1000.
        assertEquals(AudioPlayerManager.duration / 2, AudioPlayerManager.currentPosition)

        activity.click(R.id.btn_player_speed)
        (shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(null, 3, 3)
        idle()
        assertEquals(1.5f, AudioPlayerManager.currentSpeed)
        assertEquals("1.5X ▾", activity.findViewById<TextView>(R.id.btn_player_speed).text)

        // With loop on, the icon takes colorPrimary and reaching the end restarts a. With loop
        // off, the end moves on to b and the card title follows.
        activity.click(R.id.btn_player_loop)
        assertEquals("Loop on", ShadowToast.getTextOfLatestToast())
        val primary = TypedValue().also { activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true) }
        assertEquals(primary.data, activity.findViewById<ImageView>(R.id.btn_player_loop).imageTintList!!.defaultColor)
        advance(45)
        assertEquals("a", AudioPlayerManager.getCurrentTrack()?.id)

        activity.click(R.id.btn_player_loop)
        advance(45)
        assertEquals("b", AudioPlayerManager.getCurrentTrack()?.id)
        assertEquals("Second", activity.findViewById<TextView>(R.id.tv_player_title).text)
    }
}
