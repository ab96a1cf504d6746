/*
 * Drives MainActivity's smaller jobs and BlurHelper on its own. The jobs are pasting a link; the
 * download panel's cancel, retry and dismiss; a share arriving mid-download; and the theme
 * dialog's blur slider, wallpaper and theme choice. Most tests click through the activity, then
 * read HistoryManager's stored settings or which panel is visible. Tests that download start
 * StandInServer first and wait on the main looper with waitUntil.
 */
package com.privavel.tiyo2mp3

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.slider.Slider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** Paste, cancel / retry / dismiss, theme and wallpaper, and the blur. */
class ScreenJobsTest : AppTest() {

    @Test
    fun pasteFillsTheLinkFieldFromTheClipboardOnlyWhenItHasText() {
        val activity = launch()
        val field = activity.findViewById<EditText>(R.id.et_url)
        // With nothing on the clipboard the field stays empty.
        activity.click(R.id.btn_paste)
        assertEquals("", field.text.toString())

        // The spaces around the link are trimmed before it goes into the field.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "  https://youtu.be/CityLght002 "))
        activity.click(R.id.btn_paste)
        assertEquals("https://youtu.be/CityLght002", field.text.toString())
        assertEquals("Link pasted", latestToast())
    }

    @Test
    fun runningDownloadCancelsThenRetriesTheSameLinkAndDismisses() {
        StandInServer.start()
        val activity = launch()
        // An empty field starts no download, only a toast.
        activity.click(R.id.btn_download)
        assertEquals("Enter a YouTube or TikTok link first", latestToast())

        // An unknown id, so the retry below ends in the failed panel; cancel is tapped before that
        // failure can arrive.
        activity.findViewById<EditText>(R.id.et_url).setText("https://youtu.be/Unknown0000")
        activity.findViewById<View>(R.id.btn_download).performClick()
        assertTrue(activity.visible(R.id.layout_download_progress))
        activity.click(R.id.btn_cancel_download)
        assertFalse(activity.visible(R.id.layout_download_progress))
        assertEquals("Download cancelled", activity.findViewById<TextView>(R.id.tv_download_error_msg).text)

        // Retry reuses the cancelled link and shows progress again at the extraction step.
        activity.findViewById<View>(R.id.btn_retry_download).performClick()
        assertTrue(activity.visible(R.id.layout_download_progress))
        assertEquals("Extracting audio stream…", activity.findViewById<TextView>(R.id.tv_download_status).text)
        waitUntil { activity.visible(R.id.layout_download_error) }
        assertEquals(activity.getString(R.string.download_failed), activity.findViewById<TextView>(R.id.tv_download_error_msg).text)

        activity.click(R.id.btn_dismiss_error)
        assertFalse(activity.visible(R.id.layout_download_error))
    }

    @Test
    fun aLinkSharedDuringADownloadReplacesItSoCancelStopsEverything() {
        StandInServer.start()
        val controller = launchController()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.et_url).setText("https://youtu.be/CityLght002")
        activity.click(R.id.btn_download)
        // newIntent delivers the share while the first download runs. The shared link replaces it,
        // so one cancel stops everything, and the retry fetches the shared video, not CityLght002.
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/Mntn3cho001"))
        activity.click(R.id.btn_cancel_download)
        assertEquals("Download cancelled", activity.findViewById<TextView>(R.id.tv_download_error_msg).text)

        activity.click(R.id.btn_retry_download)
        waitUntil { HistoryManager(app).getHistory().isNotEmpty() }
        assertEquals(listOf("Mountain Echo (Live Session)"), HistoryManager(app).getHistory().map { it.title })
    }

    @Test
    fun themeDialogSavesBlurSetsAndRemovesWallpaperAndSwitchesTheme() {
        // The dark theme is stored first so that picking light later is a real change.
        HistoryManager(app).theme = "dark"
        val controller = launchController()
        val activity = controller.get()
        activity.click(R.id.btn_theme_settings)
        var dialog = ShadowDialog.getLatestDialog()

        // Setting the value fires the slider's listener, which saves the percentage at once.
        dialog.findViewById<Slider>(R.id.slider_bg_blur).value = 70f
        assertEquals(70, HistoryManager(app).bgBlurPercent)
        assertEquals("70%", dialog.findViewById<TextView>(R.id.tv_blur_value).text)

        dialog.findViewById<View>(R.id.btn_pick_photo).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = File(app.cacheDir, "album.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A file URI returned to the GET_CONTENT request is saved as custom_wallpaper.jpg in
        // filesDir and shown behind the screen.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle()
        assertEquals("Wallpaper applied", latestToast())
        assertEquals(File(app.filesDir, "custom_wallpaper.jpg").path, HistoryManager(app).customBgPath)
        assertTrue(activity.visible(R.id.iv_custom_bg))

        dialog.dismiss()
        activity.click(R.id.btn_theme_settings)
        dialog = ShadowDialog.getLatestDialog()
        // Removing clears the stored path and hides the background image.
        dialog.findViewById<View>(R.id.btn_remove_custom_photo).performClick()
        assertNull(HistoryManager(app).customBgPath)
        assertFalse(activity.visible(R.id.iv_custom_bg))

        val themes = dialog.findViewById<AutoCompleteTextView>(R.id.actv_theme_select)
        // The dropdown's list hands the tapped row to the field's listener.
        val list = android.widget.ListView(activity).apply { adapter = themes.adapter }
        // Position 5 in the theme list is light; choosing it saves the theme, and the activity
        // from the controller then resolves the light colorPrimary.
        themes.onItemClickListener.onItemClick(list, null, 5, 5L)
        idle()
        assertEquals("light", HistoryManager(app).theme)
        val recreated = controller.get()
        val primary = TypedValue().also { recreated.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true) }
        assertEquals(0xFF2563EB.toInt(), primary.data)
    }

    @Test
    fun fastBlurReturnsABlurredSmallerCopyAndNullBelowRadiusOne() {
        val source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        // The left half keeps its zeroed starting pixels and the right half is white, so there is
        // one sharp edge at x = 50.
        for (x in 50 until 100) for (y in 0 until 50) source.setPixel(x, y, Color.WHITE)
        // A radius of 0 returns null.
        assertNull(BlurHelper.fastBlur(source, 0))

        // Radius 4 also shrinks the copy: 100 x 50 comes back as 40 x 20.
        val blurred = BlurHelper.fastBlur(source, 4)!!
        assertEquals(40 to 20, blurred.width to blurred.height)
        // x = 20 of 40 maps to x = 50 in the source, right on the edge, so its red must be blended
        // strictly between 0 and 255.
        val edge = Color.red(blurred.getPixel(20, 10))
        assertTrue("edge $edge", edge in 1..254)
        // The source bitmap is left as it was.
        assertEquals(Color.WHITE, source.getPixel(99, 0))
    }
}
