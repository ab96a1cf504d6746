package com.privavel.tiyo2mp3

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.MediaInfoFromFile
import standin.MediaStoreDeletes
import standin.StandInServer

/**
 * Shared set-up: the host's media info, launching MainActivity as the system does, running the
 * main looper while background work goes on, and resetting the player singleton between tests.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val controllers = mutableListOf<ActivityController<*>>()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUpHost() {
        MediaInfoFromFile.install()
        MediaStoreDeletes.install()
        // FileProvider keeps the roots it saw first, and each test has folders of its own.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Animations end at once and frames take no looper time, so the player card's endless
        // animations do not move the clock on while a test idles.
        android.animation.ValueAnimator.setDurationScale(0f)
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
    }

    @After
    fun resetPlayerAndStandIn() {
        StandInServer.answers.clear()
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        AudioPlayerManager.stop(clearCurrentTrack = true)
        if (AudioPlayerManager.isLooping) AudioPlayerManager.toggleLoop()
        AudioPlayerManager.setPlaybackSpeed(1.0f)
    }

    fun launch(intent: Intent? = null): MainActivity = launchController(intent).get()

    fun launchController(intent: Intent? = null): ActivityController<MainActivity> {
        val offlineLaunches = UpdateManager.getOfflineFailCount(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controllers += controller
        // The start-up check answers first (a toast or a dialog), so it cannot land inside a test's steps.
        waitUntil { UpdateManager.getOfflineFailCount(app) > offlineLaunches || ShadowDialog.getLatestDialog()?.isShowing == true }
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds; background threads run for real meanwhile. */
    fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** Taps the view with [id] and lets the main thread handle it. */
    fun View.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    fun MainActivity.click(id: Int) = window.decorView.click(id)

    fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun MainActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.rv_history)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** A library record whose MP3 (a copy of a stand-in file) lies where MediaStore saves to. */
    fun seedTrack(id: String, title: String, source: String = "youtube", sample: String = "city-lights.mp3"): TrackRecord {
        val dir = File(Environment.getExternalStorageDirectory(), "Music/TiYo2mp3")
        dir.mkdirs()
        val file = File(StandInServer.dataDir, sample).copyTo(File(dir, "$title.mp3"), overwrite = true)
        val record = TrackRecord(id, "https://youtu.be/$id", title, "Artist $id", source, 6, file.length(), file.absolutePath, "")
        HistoryManager(app).addRecord(record)
        return record
    }
}
