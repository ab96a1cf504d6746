/*
 * The start (README): runs the app under Robolectric, the Android host here, with the stand-in
 * server up. Without -Dlink it launches MainActivity; with a link it shares the link to
 * ShareActivity as another app would, starts MainActivity with the intent ShareActivity sends and
 * runs the looper until the download pipeline ends. It prints what the screen shows and writes a
 * PNG of the window to target/screen.png. Not a test: Surefire runs it only when asked by name.
 */
package standin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privavel.tiyo2mp3.HistoryManager
import com.privavel.tiyo2mp3.MainActivity
import com.privavel.tiyo2mp3.R
import com.privavel.tiyo2mp3.ShareActivity
import com.privavel.tiyo2mp3.UpdateManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartApp {

    @Test
    fun start() {
        StandInServer.start()
        MediaInfoFromFile.install()
        MediaStoreDeletes.install()
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isBlank()) {
            null
        } else {
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
            Robolectric.buildActivity(ShareActivity::class.java, share).setup()
            shadowOf(app).nextStartedActivity
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Until the pipeline ends and the start-up check has answered with a toast or a dialog
        // (at most two minutes).
        val end = System.currentTimeMillis() + 120_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end &&
            (activity.shown(R.id.layout_download_progress) ||
                (UpdateManager.getOfflineFailCount(app) == 0 && ShadowDialog.getLatestDialog()?.isShowing != true)))

        println("==== TiYo2mp3 screen ====")
        if (link.isBlank()) println("Started MainActivity") else println("Shared: $link")
        if (intent == null && link.isNotBlank()) println("ShareActivity found no link and sent nothing on")
        println("Version badge : ${activity.text(R.id.tv_app_version)}")
        if (activity.shown(R.id.layout_download_progress)) {
            println("Status        : ${activity.text(R.id.tv_download_status)} ${activity.text(R.id.tv_download_percent)}")
        }
        if (activity.shown(R.id.layout_download_error)) println("Error panel   : ${activity.text(R.id.tv_download_error_msg)}")
        println("Player card   : ${activity.text(R.id.tv_player_status)} | ${activity.text(R.id.tv_player_title)} | " +
            "${activity.text(R.id.tv_player_artist)} | ${activity.text(R.id.tv_player_source)} | " +
            "${activity.text(R.id.tv_player_elapsed)} / ${activity.text(R.id.tv_player_total)}")
        println("Library       : ${activity.text(R.id.tv_history_count)}")
        if (activity.shown(R.id.layout_empty_history)) println("  (empty library panel)")
        val window = activity.window.decorView
        window.measure(View.MeasureSpec.makeMeasureSpec(window.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        window.layout(0, 0, window.measuredWidth, window.measuredHeight)
        val rows = activity.findViewById<RecyclerView>(R.id.rv_history)
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            val pinned = if (row.shown(R.id.tv_pinned_icon)) " [pinned]" else ""
            println("  ${row.text(R.id.tv_source_badge)}$pinned ${row.text(R.id.tv_title)} — ${row.text(R.id.tv_artist_meta)}")
        }
        shadowOf(app).shownToasts.forEach {
            println("Toast         : ${ReflectionHelpers.getField<String>(Shadow.extract<ShadowToast>(it), "text")}")
        }
        HistoryManager(activity).getHistory().firstOrNull()?.let {
            println("Saved MP3     : ${it.localFilePath} (${File(it.localFilePath).length()} bytes)")
        }

        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot    : ${png.absolutePath}")
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.shown(id: Int) = window.decorView.shown(id)

    private fun MainActivity.text(id: Int) = window.decorView.text(id)
}
