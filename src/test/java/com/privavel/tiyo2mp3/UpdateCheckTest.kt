/*
 * Runs MainActivity through AppTest's launch, idle and waitUntil helpers and checks three update
 * paths: a version-badge tap that offers a newer version and hands the downloaded APK to an
 * installer, offline start-ups counted with toasts until the fourth is blocked, and a locked
 * security answer whose dialog closes the app.
 */
package com.privavel.tiyo2mp3

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/** The update check on demand and at start-up, through the stand-in update server. */
class UpdateCheckTest : AppTest() {

    @Before
    fun startStandIn() {
        // StandInServer.start returns at once when the server is already up, so every test after
        // the first reuses the same server and its answers map.
        StandInServer.start()
    }

    /**
     * Only a dialog that is still showing counts, so an earlier dismissed dialog cannot end a
     * waitUntil.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Without an alertTitle view this gives the string null, so the title check fails rather than
     * throwing.
     */
    private fun Dialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    @Test
    fun onDemandCheckShowsNewerVersionAndUpdateNowDownloadsTheApk() {
        val activity = launch()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        activity.findViewById<TextView>(R.id.tv_app_version).performClick()
        waitUntil { latestDialog() != null }
        val dialog = latestDialog() as AlertDialog
        assertEquals("🚀 New Update Available!", dialog.title())
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Latest version: v1.0.5"))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The installer is started with ACTION_VIEW on a content URI under the app's provider
        // authority, and the APK saved in the external files folder must equal the server's file
        // byte for byte.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("content://com.privavel.tiyo2mp3.provider/updates/TiYo2mp3-v1.0.5.apk", installer.data.toString())
        val apk = File(activity.getExternalFilesDir(null), "TiYo2mp3-v1.0.5.apk")
        assertEquals(File(StandInServer.dataDir, "TiYo2mp3-v1.0.5.apk").readBytes().toList(), apk.readBytes().toList())
    }

    @Test
    fun startupCheckCountsOfflineLaunchesAndBlocksTheFourth() {
        for (launchNumber in 1..3) {
            launch()
            waitUntil { ShadowToast.showedToast("Offline launch ($launchNumber/3). Please reconnect to update.") }
        }
        launch()
        waitUntil { latestDialog() != null }
        val dialog = latestDialog() as AlertDialog
        assertEquals("Update Required", dialog.title())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        waitUntil { latestDialog() != null }
        assertTrue((latestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.contains("(5/3)"))
    }

    @Test
    fun refusingSecurityAnswerShowsTheMaintenanceDialog() {
        // The server checks answers before any host rule, so this body is served for that path
        // whatever host asks.
        StandInServer.answers["/app-store/tiyo2mp3/security.json"] =
            """{"isLocked": true, "maintenanceTitle": "Locked", "maintenanceMessage": "Closed for now"}"""
        val activity = launch()
        waitUntil { latestDialog() != null }
        val dialog = latestDialog() as AlertDialog
        assertEquals("Locked", dialog.title())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
