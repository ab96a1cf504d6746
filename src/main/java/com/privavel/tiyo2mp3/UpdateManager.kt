/*
 * Enforces remote update and maintenance policy at app startup, then downloads and installs a new
 * APK. checkStartupSecurityAndUpdates fetches a security config and a version manifest, each from
 * a primary URL with a fallback. Back on the main thread it picks one of several outcomes: an
 * offline grace counter (kept in SharedPreferences) or a locked dialog, a maintenance dialog, or
 * an update dialog. Choosing "Update Now" streams the APK into the app's external files directory
 * with a progress dialog, then hands it to the system installer through a FileProvider URI. One
 * OkHttpClient is shared by the JSON fetches and the APK download.
 */
package com.privavel.tiyo2mp3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object UpdateManager {
    private const val TAG = "UpdateManager"
    private const val PRIMARY_VERSION_URL = "https://updates.example/app-store/tiyo2mp3/version.json"
    private const val FALLBACK_VERSION_URL = "https://raw.githubusercontent.com/example-dev/app-store/main/tiyo2mp3/version.json"
    private const val PRIMARY_SECURITY_URL = "https://updates.example/app-store/tiyo2mp3/security.json"
    private const val FALLBACK_SECURITY_URL = "https://raw.githubusercontent.com/example-dev/app-store/main/tiyo2mp3/security.json"

    /**
     * Shared by fetchUrl and startDownloadAndInstall. Redirects are followed, so a manifest or APK
     * URL may point at a moved resource.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    fun getLocalVersionCode(context: Context): Int {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Below API 28 only the deprecated int versionCode exists. From API 28 the long value
            // is narrowed with toInt, which keeps its low 32 bits.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                pInfo.longVersionCode.toInt()
            } else {
                pInfo.versionCode
            }
        } catch (e: Exception) {
            // Any lookup failure reports 1. Remote codes above 1 then always count as newer.
            1
        }
    }

    fun getLocalVersionName(context: Context): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Falls back to "1.0.0" both when versionName is null and when the lookup throws. The
            // value is only used for display in the update dialog.
            pInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    private const val PREFS_NAME = "tiyo2mp3_updates"
    private const val KEY_OFFLINE_FAIL_COUNT = "offline_failed_count"
    /**
     * Failed startup checks 1 through 3 show only a toast. The fourth consecutive failure, and
     * every later one, shows the blocking dialog.
     */
    const val MAX_OFFLINE_GRACE_LAUNCHES = 3

    fun getOfflineFailCount(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_OFFLINE_FAIL_COUNT, 0)
    }

    fun incrementOfflineFailCount(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // This is a read-then-write with no locking. The new value is returned directly, so
        // callers never depend on apply's asynchronous write having finished.
        val count = prefs.getInt(KEY_OFFLINE_FAIL_COUNT, 0) + 1
        prefs.edit().putInt(KEY_OFFLINE_FAIL_COUNT, count).apply()
        return count
    }

    fun resetOfflineFailCount(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Called only after both endpoints succeed. A single good startup therefore restores the
        // full offline grace allowance.
        prefs.edit().putInt(KEY_OFFLINE_FAIL_COUNT, 0).apply()
    }

    fun checkStartupSecurityAndUpdates(activity: Activity) {
        // Runs the two fetches one after the other on the IO dispatcher. The activity is touched
        // only after switching to Main.
        CoroutineScope(Dispatchers.IO).launch {
            val security = fetchSecurityConfig(activity)
            val updateResult = checkForUpdates(activity)

            withContext(Dispatchers.Main) {
                // The activity may have closed while the network calls ran. Skipping here avoids
                // showing dialogs or toasts on a dead window.
                if (activity.isFinishing || activity.isDestroyed) return@withContext

                // A parse failure also lands here, because it makes security null or updateResult
                // an Error. Malformed JSON therefore uses up an offline grace launch just like a
                // missing connection.
                if (security == null || updateResult is UpdateCheckResult.Error) {
                    // Connection failed for one or both endpoints
                    val failCount = incrementOfflineFailCount(activity)
                    Log.w(TAG, "Startup check failed (Security: ${security != null}, Update: ${updateResult !is UpdateCheckResult.Error}). Fail count: $failCount/$MAX_OFFLINE_GRACE_LAUNCHES")

                    if (failCount <= MAX_OFFLINE_GRACE_LAUNCHES) {
                        android.widget.Toast.makeText(
                            activity,
                            "Offline launch ($failCount/$MAX_OFFLINE_GRACE_LAUNCHES). Please reconnect to update.",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Retry re-runs the whole check. If it fails again the counter goes up
                        // once more, for example from 4 to 5, and this dialog appears again.
                        showForceUpdateLockedDialog(activity, failCount) {
                            // Retry connection callback
                            checkStartupSecurityAndUpdates(activity)
                        }
                    }
                    return@withContext
                }

                // Both connected successfully! Reset the fail count to zero.
                resetOfflineFailCount(activity)

                // 1. Maintenance / Locked check
                if (security.isMaintenance || security.isLocked) {
                    showMaintenanceDialog(activity, security)
                    return@withContext
                }

                // 2. Normal or Force update check
                if (updateResult is UpdateCheckResult.UpdateAvailable) {
                    // The update becomes mandatory even when the manifest says it is optional, as
                    // long as the installed code is below the security floor. Example:
                    // minAllowedVersionCode 12 and local code 10 give forceUpdate true. An
                    // UpToDate result shows nothing.
                    val mustForceLocal = updateResult.info.forceUpdate ||
                            security.minAllowedVersionCode > getLocalVersionCode(activity)
                    val finalInfo = updateResult.info.copy(forceUpdate = mustForceLocal)
                    showUpdateDialog(activity, finalInfo)
                }
            }
        }
    }

    suspend fun checkForUpdates(context: Context): UpdateCheckResult = withContext(Dispatchers.IO) {
        val urlStr = PRIMARY_VERSION_URL
        // Any failure on the primary (an IOException or a non-2xx status) gives null, which
        // triggers the fallback. Only when both fail is Error returned.
        val jsonStr = fetchUrl(urlStr) ?: fetchUrl(FALLBACK_VERSION_URL)
        
        if (jsonStr == null) {
            return@withContext UpdateCheckResult.Error("Unable to connect to update server.")
        }

        try {
            val json = JSONObject(jsonStr)
            // A missing versionCode defaults to 0. With any positive local code this reports
            // UpToDate.
            val remoteVersionCode = json.optInt("versionCode", 0)
            val remoteVersionName = json.optString("versionName", "")
            val apkUrl = json.optString("apkUrl", "")
            // Defaults to apkUrl when absent. The download step prefers a non-empty apkUrl over
            // this value.
            val downloadUrl = json.optString("downloadUrl", apkUrl)
            val changelog = json.optString("changelog", "New update available with enhanced features and fixes.")
            val forceUpdate = json.optBoolean("forceUpdate", false)
            val fileSize = json.optString("fileSize", "")
            val releaseDate = json.optString("releaseDate", "")
            val minSdkVersion = json.optInt("minSdkVersion", 24)

            val updateInfo = AppUpdateInfo(
                versionCode = remoteVersionCode,
                versionName = remoteVersionName,
                apkUrl = apkUrl,
                downloadUrl = downloadUrl,
                changelog = changelog,
                forceUpdate = forceUpdate,
                fileSize = fileSize,
                releaseDate = releaseDate,
                minSdkVersion = minSdkVersion
            )

            val localVersionCode = getLocalVersionCode(context)
            // Only versionCode is compared; versionName plays no part in the decision.
            if (remoteVersionCode > localVersionCode) {
                UpdateCheckResult.UpdateAvailable(updateInfo)
            } else {
                UpdateCheckResult.UpToDate
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing update info", e)
            UpdateCheckResult.Error("Error parsing update data: ${e.message}")
        }
    }

    suspend fun fetchSecurityConfig(context: Context): SecurityConfig? = withContext(Dispatchers.IO) {
        val jsonStr = fetchUrl(PRIMARY_SECURITY_URL) ?: fetchUrl(FALLBACK_SECURITY_URL)
        // Callers treat null as "could not reach or parse", never as "no restrictions".
        if (jsonStr == null) return@withContext null
        try {
            val json = JSONObject(jsonStr)
            SecurityConfig(
                isMaintenance = json.optBoolean("isMaintenance", false),
                isLocked = json.optBoolean("isLocked", false),
                maintenanceTitle = json.optString("maintenanceTitle", "App Under Maintenance 🛠️"),
                maintenanceMessage = json.optString("maintenanceMessage", "TiYo2mp3 is currently undergoing scheduled system maintenance. Please check back soon."),
                emergencyContact = json.optString("emergencyContact", "https://t.me/example_dev"),
                minAllowedVersionCode = json.optInt("minAllowedVersionCode", 1)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing security info", e)
            null
        }
    }

    private fun fetchUrl(urlStr: String): String? {
        return try {
            // Timestamp query parameter keeps caches from serving a stale copy
            val bustedUrl = if (urlStr.contains("?")) "$urlStr&_t=${System.currentTimeMillis()}" else "$urlStr?_t=${System.currentTimeMillis()}"
            val request = Request.Builder()
                .url(bustedUrl)
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .build()
            val response = httpClient.newCall(request).execute()
            // A non-2xx status gives null, not an exception. That lets the callers' elvis operator
            // move on to the fallback URL.
            if (response.isSuccessful) {
                // string() reads the whole body into memory.
                response.body?.string()
            } else {
                null
            }
        } catch (e: IOException) {
            Log.w(TAG, "Failed to fetch from $urlStr: ${e.message}")
            null
        }
    }

    fun showUpdateDialog(activity: Activity, info: AppUpdateInfo, onDismiss: (() -> Unit)? = null) {
        val context = activity
        val currentVersionName = getLocalVersionName(context)
        
        val messageBuilder = StringBuilder()
        messageBuilder.append("Current version: v$currentVersionName\n")
        messageBuilder.append("Latest version: v${info.versionName}\n")
        if (info.fileSize.isNotEmpty()) {
            messageBuilder.append("Size: ${info.fileSize}\n")
        }
        messageBuilder.append("\n📋 Changelog:\n${info.changelog}")

        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(if (info.forceUpdate) "⚠️ Mandatory Update Required" else "🚀 New Update Available!")
            .setMessage(messageBuilder.toString())
            .setCancelable(!info.forceUpdate)
            .setPositiveButton("Update Now") { dialog, _ ->
                dialog.dismiss()
                // The dialog is dismissed first, and the download then shows its own progress
                // dialog.
                startDownloadAndInstall(activity, info)
            }

        if (info.forceUpdate) {
            // Returning true consumes Back, so the only ways out are updating or closing the
            // activity.
            builder.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    activity.finish()
                    true
                } else {
                    false
                }
            }
        } else {
            builder.setNegativeButton("Later") { dialog, _ ->
                dialog.dismiss()
                // onDismiss runs only from "Later". It is not called when an optional dialog is
                // cancelled by touching outside or pressing Back.
                onDismiss?.invoke()
            }
        }

        builder.show()
    }

    fun showForceUpdateLockedDialog(activity: Activity, failCount: Int, onRetry: (() -> Unit)?) {
        val msg = "Server check failed • Offline limit reached ($failCount/$MAX_OFFLINE_GRACE_LAUNCHES)\n\n" +
                "Unable to connect to the server to verify version and security maintenance status.\n\n" +
                "To safeguard the application, offline usage is capped at $MAX_OFFLINE_GRACE_LAUNCHES launches.\n\n" +
                "Please connect to the Internet and update TiYo2mp3 to the latest version to proceed."

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("Update Required")
            .setMessage(msg)
            .setCancelable(false)
            .setOnKeyListener { _, keyCode, _ ->
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    activity.finish()
                    true
                } else {
                    false
                }
            }
            .setPositiveButton("Retry / Download Update") { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Given a retry callback, the button re-runs the check. Without one, it opens the
                // direct APK link in whatever app handles ACTION_VIEW for it.
                if (onRetry != null) {
                    onRetry()
                } else {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/app-store/tiyo2mp3/TiYo2mp3-latest.apk")))
                }
            }
            .create()
        dialog.show()
    }

    private fun showMaintenanceDialog(activity: Activity, config: SecurityConfig) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(config.maintenanceTitle)
            .setMessage(config.maintenanceMessage)
            .setCancelable(false)
            .setOnKeyListener { _, keyCode, _ ->
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    activity.finish()
                    true
                } else {
                    false
                }
            }
            .setPositiveButton("Exit") { _, _ -> activity.finish() }
            .setNeutralButton("Support") { _, _ ->
                try {
                    // The contact string comes from remote config. Any failure to launch it, such
                    // as no app handling the URI, is swallowed, and the dialog stays as it was.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(config.emergencyContact)))
                } catch (e: Exception) {}
            }
            .show()
    }

    private fun startDownloadAndInstall(activity: Activity, info: AppUpdateInfo) {
        val context = activity
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_update_progress, null)
        val tvProgressBytes = dialogView.findViewById<TextView>(R.id.tv_progress_bytes)
        val tvProgressPercent = dialogView.findViewById<TextView>(R.id.tv_progress_percent)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progress_bar)

        // This is captured by the Cancel handler on the main thread and read by the download loop.
        // Cancel takes effect at the next chunk read, not immediately.
        var isCancelled = false

        val progressDialog = MaterialAlertDialogBuilder(context)
            .setTitle("Downloading update v${info.versionName}...")
            .setView(dialogView)
            .setCancelable(false)
            .setNegativeButton("Cancel") { d, _ ->
                isCancelled = true
                d.dismiss()
            }
            .create()
        progressDialog.show()

        CoroutineScope(Dispatchers.IO).launch {
            // A non-empty apkUrl wins, and downloadUrl is used only when apkUrl is empty.
            val downloadUrl = if (info.apkUrl.isNotEmpty()) info.apkUrl else info.downloadUrl
            val downloadDir = activity.getExternalFilesDir(null)
            // The file name is built from the remote versionName, so it is checked before anything
            // is written.
            val downloadFile = File(downloadDir, "TiYo2mp3-v${info.versionName}.apk")

            try {
                // Rejects names that resolve outside the download directory, for example a
                // versionName containing separators and ".." segments.
                if (!isInsideDir(downloadDir, downloadFile)) throw IOException("Invalid update file name")
                val request = Request.Builder().url(downloadUrl).build()
                val response = httpClient.newCall(request).execute()
                if (!response.isSuccessful) throw IOException("HTTP error ${response.code}")

                val body = response.body ?: throw IOException("Empty response body")
                val contentLength = body.contentLength()
                val inputStream = body.byteStream()
                val outputStream = FileOutputStream(downloadFile)

                val buffer = ByteArray(8192)
                var bytesRead: Int
                var totalRead: Long = 0

                // Copies in 8 KB chunks. The cancel flag is checked after each read and before the
                // write.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    if (isCancelled) {
                        outputStream.close()
                        inputStream.close()
                        // Deletes the partial APK so a half-written file is never offered for
                        // install.
                        downloadFile.delete()
                        return@launch
                    }

                    outputStream.write(buffer, 0, bytesRead)
                    totalRead += bytesRead

                    // Progress is shown only when the server sends a length. Otherwise the bar and
                    // labels stay unchanged until the download finishes.
                    if (contentLength > 0) {
                        // Multiplying before dividing keeps integer precision. Example: 5,242,880
                        // of 20,971,520 bytes gives 25, shown as "25%" and "5.0 MB / 20.0 MB".
                        val percent = (totalRead * 100 / contentLength).toInt()
                        // Switches to Main once per 8 KB chunk to update the views.
                        withContext(Dispatchers.Main) {
                            progressBar.progress = percent
                            tvProgressPercent.text = "$percent%"
                            
                            val mbDownloaded = totalRead / (1024.0 * 1024.0)
                            val mbTotal = contentLength / (1024.0 * 1024.0)
                            tvProgressBytes.text = String.format("%.1f MB / %.1f MB", mbDownloaded, mbTotal)
                        }
                    }
                }

                outputStream.flush()
                outputStream.close()
                inputStream.close()

                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    // Called only after the streams are closed, so the installer sees the complete
                    // file.
                    promptInstallApk(activity, downloadFile)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Download failed", e)
                // Any failure, including an HTTP error, a bad name or a write error, dismisses the
                // progress dialog and shows the exception message.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    android.widget.Toast.makeText(
                        activity,
                        "Download failed: ${e.message}",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun isInsideDir(dir: File?, file: File): Boolean {
        // A null directory falls back to File(""). Both paths are made canonical, so ".." segments
        // and symlinks are resolved before comparing.
        val basePath = (dir ?: File("")).canonicalPath
        val filePath = file.canonicalPath
        // The trailing separator stops sibling prefixes from matching. Example: base "/a/files"
        // accepts "/a/files/x.apk" but rejects "/a/files2/x.apk".
        return filePath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }

    private fun promptInstallApk(activity: Activity, apkFile: File) {
        // Returns silently if the file is missing.
        if (!apkFile.exists()) return
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From API 26 the app needs the "install unknown apps" grant. Without it, this opens
            // Settings and returns, and the user has to start the update again after granting.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                MaterialAlertDialogBuilder(activity)
                    .setTitle("Install Permission Required")
                    .setMessage("To automatically install updates, please grant TiYo2mp3 permission to 'Install unknown apps'.")
                    .setPositiveButton("Settings") { dialog, _ ->
                        dialog.dismiss()
                        val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        intent.data = Uri.parse("package:${activity.packageName}")
                        activity.startActivity(intent)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
                return
            }
        }

        try {
            // The authority must match a FileProvider declared as packageName plus ".provider". If
            // it does not, getUriForFile throws and the catch below shows a toast.
            val apkUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.provider",
                apkFile
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK starts the
                // installer in its own task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            activity.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Install launch failed", e)
            android.widget.Toast.makeText(activity, "Cannot open package installer: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
