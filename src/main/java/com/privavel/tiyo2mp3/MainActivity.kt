/*
 * Runs the app's main screen. A media link can be typed, pasted or shared in; the screen extracts
 * and saves it through TiYoExtractor off the main thread, records it with HistoryManager and plays
 * it through the shared AudioPlayerManager. The activity registers as a player listener in
 * onCreate and unregisters in onDestroy. Every listener callback switches to the UI thread to
 * update the now-playing card, seek bar and library list. Only one download coroutine is tracked
 * in activeDownloadJob, and starting a new one cancels the old one. Theme, wallpaper path and blur
 * level are read from HistoryManager, and a theme change persists the key and recreates the
 * activity so onCreate applies it before inflating the layout.
 */
package com.privavel.tiyo2mp3

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as both the screen and an AudioPlayerManager.PlayerListener. The callbacks below carry
 * later playback changes to the UI, while syncPlayerUi copies whatever state the manager already
 * holds when the activity is created.
 */
class MainActivity : AppCompatActivity(), AudioPlayerManager.PlayerListener {

    /**
     * Created first in onCreate because applyTheme needs its stored theme key before the layout is
     * inflated. It is also the source of library records, the wallpaper path and the blur level.
     */
    private lateinit var historyManager: HistoryManager
    /**
     * Built once in setupRecyclerView with empty data, and refreshHistory pushes each new history
     * list into it, so refreshHistory and the playback callbacks must not run before
     * setupRecyclerView.
     */
    private lateinit var historyAdapter: HistoryAdapter

    // Download progress / error UI
    private lateinit var layoutDownloadProgress: LinearLayout
    private lateinit var btnCancelDownload: TextView
    private lateinit var layoutDownloadError: View
    private lateinit var tvDownloadErrorMsg: TextView
    private lateinit var btnRetryDownload: MaterialButton
    private lateinit var btnDismissError: TextView

    /**
     * The one download coroutine the UI follows. It is replaced on each start and cancelled by the
     * cancel button and onDestroy. The job's own finally block clears it, but only while the field
     * still holds that same job.
     */
    private var activeDownloadJob: kotlinx.coroutines.Job? = null
    /**
     * Set at the start of every download attempt, not only on failure, so Retry reruns whichever
     * link was tried last, including a cancelled one.
     */
    private var lastFailedUrl: String = ""
    // True while the user drags the seek bar, so progress callbacks leave the thumb and label alone.
    private var userIsSeeking = false

    // Input UI
    lateinit var ivCustomBg: ImageView
    private lateinit var vCustomBgOverlay: View
    private lateinit var etUrl: EditText
    private lateinit var btnPaste: ImageView
    private lateinit var btnDownload: MaterialButton
    lateinit var pbDownload: ProgressBar
    lateinit var tvDownloadStatus: TextView
    lateinit var tvDownloadPercent: TextView

    // Player UI
    private lateinit var cardNowPlaying: View
    private lateinit var tvPlayerStatus: TextView
    private lateinit var tvPlayerQualityTag: TextView
    private lateinit var equalizerView: EqualizerView
    private lateinit var vinylDiscView: VinylDiscView
    private lateinit var tvPlayerTitle: TextView
    private lateinit var tvPlayerArtist: TextView
    private lateinit var tvPlayerSource: TextView
    private lateinit var sbPlayer: SeekBar
    private lateinit var tvPlayerElapsed: TextView
    private lateinit var tvPlayerTotal: TextView
    private lateinit var btnPlayerSpeed: TextView
    private lateinit var btnPlayerRewind: ImageView
    private lateinit var flBtnPlayPause: FrameLayout
    private lateinit var ivBtnPlayPause: ImageView
    private lateinit var btnPlayerForward: ImageView
    private lateinit var btnPlayerLoop: ImageView
    private lateinit var tvVersionBadge: TextView

    // Library UI
    private lateinit var tvHistoryCount: TextView
    private lateinit var btnClearAll: TextView
    private lateinit var layoutEmptyHistory: LinearLayout
    private lateinit var rvHistory: RecyclerView

    // Theme settings
    private lateinit var btnThemeSettings: ImageView

    /**
     * Order matters here. The theme must be set before setContentView, views must be bound before
     * listeners and the adapter are wired, and the adapter must exist before refreshHistory runs
     * and before the player listener is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        historyManager = HistoryManager(this)
        applyTheme(historyManager.theme)
        setContentView(R.layout.activity_main)

        initViews()
        setupListeners()
        setupRecyclerView()

        // Link player listeners
        AudioPlayerManager.ensureMediaSession(applicationContext)
        AudioPlayerManager.addListener(this)
        // Copies the manager's current track, speed, loop state and position onto the fresh views,
        // so a track already loaded in the manager, for example after recreate(), shows at once
        // instead of waiting for a callback.
        syncPlayerUi()

        loadCustomBackground()
        refreshHistory()

        // Handle any deep intents/shares
        if (savedInstanceState == null) {
            // Skipped when restoring from saved state, so a recreate such as a theme change does
            // not start the shared or extra download a second time.
            handleIntent(intent)
        }

        // Startup security and update check
        UpdateManager.checkStartupSecurityAndUpdates(this)

        // Remove duplicate files in the background
        lifecycleScope.launch(Dispatchers.IO) {
            val result = StorageCleaner.cleanDuplicateFiles(applicationContext)
            // The scan runs on IO, and only the notification hops back to Main, and only when at
            // least one file was removed.
            if (result.filesRemoved > 0) {
                withContext(Dispatchers.Main) {
                    StorageCleaner.notifyCleanupRemoved(
                        this@MainActivity,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent comes first so the activity's stored intent is the same object that
        // handleIntent strips the extra and action from.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling and nulling the job here keeps a pending download from updating views of a
        // destroyed activity.
        activeDownloadJob?.cancel()
        activeDownloadJob = null
        // Unregisters so the shared player manager stops calling back into this destroyed
        // instance.
        AudioPlayerManager.removeListener(this)
    }

    /**
     * Binds every lateinit view field. It must run after setContentView and before anything
     * touches these fields, or the access throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        ivCustomBg = findViewById(R.id.iv_custom_bg)
        vCustomBgOverlay = findViewById(R.id.v_custom_bg_overlay)
        tvVersionBadge = findViewById(R.id.tv_app_version)
        btnThemeSettings = findViewById(R.id.btn_theme_settings)
        etUrl = findViewById(R.id.et_url)
        btnPaste = findViewById(R.id.btn_paste)
        btnDownload = findViewById(R.id.btn_download)
        layoutDownloadProgress = findViewById(R.id.layout_download_progress)
        pbDownload = findViewById(R.id.pb_download)
        tvDownloadStatus = findViewById(R.id.tv_download_status)
        tvDownloadPercent = findViewById(R.id.tv_download_percent)
        btnCancelDownload = findViewById(R.id.btn_cancel_download)
        layoutDownloadError = findViewById(R.id.layout_download_error)
        tvDownloadErrorMsg = findViewById(R.id.tv_download_error_msg)
        btnRetryDownload = findViewById(R.id.btn_retry_download)
        btnDismissError = findViewById(R.id.btn_dismiss_error)

        cardNowPlaying = findViewById(R.id.card_now_playing)
        tvPlayerStatus = findViewById(R.id.tv_player_status)
        tvPlayerQualityTag = findViewById(R.id.tv_player_quality_tag)
        equalizerView = findViewById(R.id.equalizer_view)
        vinylDiscView = findViewById(R.id.vinyl_disc_view)
        tvPlayerTitle = findViewById(R.id.tv_player_title)
        tvPlayerArtist = findViewById(R.id.tv_player_artist)
        tvPlayerSource = findViewById(R.id.tv_player_source)
        sbPlayer = findViewById(R.id.sb_player)
        tvPlayerElapsed = findViewById(R.id.tv_player_elapsed)
        tvPlayerTotal = findViewById(R.id.tv_player_total)
        btnPlayerSpeed = findViewById(R.id.btn_player_speed)
        btnPlayerRewind = findViewById(R.id.btn_player_rewind)
        flBtnPlayPause = findViewById(R.id.fl_btn_play_pause)
        ivBtnPlayPause = findViewById(R.id.iv_btn_play_pause)
        btnPlayerForward = findViewById(R.id.btn_player_forward)
        btnPlayerLoop = findViewById(R.id.btn_player_loop)

        tvHistoryCount = findViewById(R.id.tv_history_count)
        btnClearAll = findViewById(R.id.btn_clear_all)
        layoutEmptyHistory = findViewById(R.id.layout_empty_history)
        rvHistory = findViewById(R.id.rv_history)

        // Show dynamic versionName
        tvVersionBadge.text = "v" + UpdateManager.getLocalVersionName(this)
    }

    private fun setupListeners() {
        btnPaste.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Only the first clip item is read as text and trimmed. An empty clipboard, a non-text
            // item or pure whitespace leaves the field unchanged and shows no toast.
            val pasteText = clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.trim() ?: ""
            if (pasteText.isNotBlank()) {
                etUrl.setText(pasteText)
                Toast.makeText(this, getString(R.string.paste_url), Toast.LENGTH_SHORT).show()
            }
        }

        // startDownloadPipeline disables this button until the download ends, so the button itself
        // cannot start a second download meanwhile.
        btnDownload.setOnClickListener {
            val rawUrl = etUrl.text.toString().trim()
            if (rawUrl.isBlank()) {
                Toast.makeText(this, getString(R.string.invalid_url_message), Toast.LENGTH_SHORT).show()
            } else {
                startDownloadPipeline(rawUrl)
            }
        }

        btnCancelDownload.setOnClickListener {
            cancelActiveDownload()
        }

        btnRetryDownload.setOnClickListener {
            // Retry hides the error panel before restarting. With a blank lastFailedUrl, both
            // panels simply stay hidden.
            layoutDownloadError.visibility = View.GONE
            if (lastFailedUrl.isNotBlank()) {
                startDownloadPipeline(lastFailedUrl)
            }
        }

        btnDismissError.setOnClickListener {
            layoutDownloadError.visibility = View.GONE
        }

        // When nothing is loaded in the player, the button falls back to the first history entry.
        // With an empty library it only shows a toast.
        flBtnPlayPause.setOnClickListener {
            val currentTrack = AudioPlayerManager.getCurrentTrack()
            if (currentTrack != null) {
                AudioPlayerManager.togglePlayPause()
            } else {
                val currentHistory = historyManager.getHistory()
                if (currentHistory.isNotEmpty()) {
                    playTrack(currentHistory.first())
                } else {
                    Toast.makeText(this, getString(R.string.no_track_selected), Toast.LENGTH_SHORT).show()
                }
            }
        }

        btnPlayerRewind.setOnClickListener {
            AudioPlayerManager.seekBy(-10000)
        }

        btnPlayerForward.setOnClickListener {
            AudioPlayerManager.seekBy(10000)
        }

        btnPlayerLoop.setOnClickListener {
            // toggleLoop returns the new state. The tint is resolved from the current theme as
            // colorPrimary when looping and appTextPrimary otherwise, the same choice syncPlayerUi
            // makes.
            val isNowLooping = AudioPlayerManager.toggleLoop()
            val typedValue = TypedValue()
            theme.resolveAttribute(
                if (isNowLooping) com.google.android.material.R.attr.colorPrimary else R.attr.appTextPrimary,
                typedValue,
                true,
            )
            btnPlayerLoop.imageTintList =
                android.content.res.ColorStateList.valueOf(typedValue.data)
            val loopMsg = if (isNowLooping) {
                getString(R.string.loop_on)
            } else {
                getString(R.string.loop_off)
            }
            Toast.makeText(this, loopMsg, Toast.LENGTH_SHORT).show()
        }

        btnPlayerSpeed.setOnClickListener {
            showSpeedMenu(it)
        }

        // The code treats the bar as a 0–1000 scale of the track length. For example, progress 250
        // on a 200000 ms track gives 50000 ms, shown as 00:50. While dragging, only the elapsed
        // label moves, and the real seek happens once, on release.
        sbPlayer.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val totalDuration = AudioPlayerManager.duration
                    if (totalDuration > 0) {
                        val seekMs = (progress / 1000f) * totalDuration
                        tvPlayerElapsed.text = formatDuration(seekMs.toInt() / 1000L)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                userIsSeeking = true
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Clearing the flag before seeking lets onProgressUpdate move the thumb again. A
                // duration of zero or less makes the release do nothing.
                userIsSeeking = false
                val progress = seekBar?.progress ?: 0
                val totalDuration = AudioPlayerManager.duration
                if (totalDuration > 0) {
                    val seekMs = (progress / 1000f) * totalDuration
                    AudioPlayerManager.seekTo(seekMs.toInt())
                }
            }
        })

        // Theme Settings interactive popup configuration
        btnThemeSettings.setOnClickListener {
            showThemeAndWallpaperDialog()
        }

        tvVersionBadge.setOnClickListener {
            checkForUpdates(silent = false)
        }

        btnClearAll.setOnClickListener {
            showClearAllConfirmationDialog()
        }
    }

    /**
     * Each menu item's id is its index in speeds, which is how the click handler maps back to a
     * value. For example, the item with id 3 sets 1.5f and relabels the button "1.5X ▾", while the
     * menu entry itself reads "1.5x".
     */
    private fun showSpeedMenu(view: View) {
        val popup = PopupMenu(this, view)
        val speeds = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
        speeds.forEachIndexed { index, s ->
            popup.menu.add(0, index, index, "${s}x")
        }
        popup.setOnMenuItemClickListener { menuItem ->
            val index = menuItem.itemId
            val selectedSpeed = speeds[index]
            AudioPlayerManager.setPlaybackSpeed(selectedSpeed)
            btnPlayerSpeed.text = "${selectedSpeed}X ▾"
            true
        }
        popup.show()
    }

    /**
     * The adapter receives six callbacks in this order: card tap, detail request, play/pause tap,
     * pin toggle, delete tap, and a per-row predicate telling whether that row is the track now
     * playing.
     */
    private fun setupRecyclerView() {
        historyAdapter = HistoryAdapter(
            emptyList(),
            { track ->
                // On card tapped -> move to the very top of the library
                historyManager.moveToTop(track.id)
                // Refreshing before playTrack lets the list show the new order at once. playTrack
                // refreshes again after handing the track to the player.
                refreshHistory()
                // Auto-start playback of newly promoted item
                playTrack(track)
            },
            { track ->
                showTrackDetailBottomSheet(track)
            },
            { track ->
                // On Play/Pause tapped -> toggle the current track or play the tapped one
                val currentTrack = AudioPlayerManager.getCurrentTrack()
                // Tapping the loaded track's own button toggles it in place without reordering.
                // Any other row is promoted and played, the same as a card tap.
                if (currentTrack?.id == track.id) {
                    AudioPlayerManager.togglePlayPause()
                } else {
                    historyManager.moveToTop(track.id)
                    refreshHistory()
                    playTrack(track)
                }
            },
            { track ->
                // On Pin Toggled
                historyManager.togglePin(track.id)
                refreshHistory()
            },
            { track ->
                // On Delete tapped -> show confirmation before deleting items from library
                showDeleteTrackConfirmationDialog(track)
            },
            { row -> AudioPlayerManager.isPlaying && historyManager.isRecordPlaying(row, AudioPlayerManager.getCurrentTrack()) }
        )
        rvHistory.layoutManager = LinearLayoutManager(this@MainActivity)
        rvHistory.adapter = historyAdapter
    }

    /**
     * The auto-download extra takes priority over a text share, and with neither present nothing
     * happens. Both paths remove what they used from the given intent and from the activity's
     * stored intent, so handling the same intent again starts no second download.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // URL passed as an extra for automatic download
        var autoUrl: String? = null
        if (intent.hasExtra(EXTRA_AUTO_DOWNLOAD_URL)) {
            autoUrl = intent.getStringExtra(EXTRA_AUTO_DOWNLOAD_URL)
            intent.removeExtra(EXTRA_AUTO_DOWNLOAD_URL)
            this.intent?.removeExtra(EXTRA_AUTO_DOWNLOAD_URL)
        } else if (Intent.ACTION_SEND == intent.action && ("text/plain" == intent.type || intent.type?.startsWith("text/") == true)) {
            // Text shared from another app (ACTION_SEND)
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
                ?: intent.clipData?.getItemAt(0)?.text?.toString() ?: ""

            // The shared text is passed through TiYoExtractor.findMediaUrl, and only its result is
            // downloaded. A null or blank result shows a toast and starts nothing.
            val extracted = TiYoExtractor.findMediaUrl(sharedText)
            autoUrl = extracted
            if (extracted.isNullOrBlank()) {
                Toast.makeText(this, getString(R.string.share_invalid_link), Toast.LENGTH_SHORT).show()
            }

            // Clear ACTION_SEND once it has been handled
            intent.action = null
            this.intent?.action = null
        }

        if (!autoUrl.isNullOrBlank()) {
            etUrl.setText(autoUrl)
            startDownloadPipeline(autoUrl)
        }
    }

    /**
     * A cancel is reported in the error panel so Retry can restart lastFailedUrl. The cancelled
     * coroutine's CancellationException handler leaves this UI as set here.
     */
    private fun cancelActiveDownload() {
        activeDownloadJob?.cancel()
        activeDownloadJob = null
        layoutDownloadProgress.visibility = View.GONE
        btnDownload.isEnabled = true
        layoutDownloadError.visibility = View.VISIBLE
        tvDownloadErrorMsg.text = getString(R.string.download_cancelled)
    }

    /**
     * Moves the UI through two phases: indeterminate while extracting, then determinate from 0
     * while saving. There are three failure routes: a null extraction, a null save, or a thrown
     * exception, and each restores the button and shows the error panel.
     */
    private fun startDownloadPipeline(rawUrl: String) {
        lastFailedUrl = rawUrl
        layoutDownloadError.visibility = View.GONE
        layoutDownloadProgress.visibility = View.VISIBLE
        pbDownload.isIndeterminate = true
        tvDownloadStatus.text = getString(R.string.downloading_extracting)
        tvDownloadPercent.text = "..."
        btnDownload.isEnabled = false

        // An earlier download still running is cancelled, so only the newest one can touch the UI.
        activeDownloadJob?.cancel()
        // Dispatchers.Main posts the body instead of running it inline, so activeDownloadJob
        // already holds this job by the time the finally block compares against it.
        activeDownloadJob = lifecycleScope.launch(Dispatchers.Main) {
            try {
                val extractedTrack = withContext(Dispatchers.IO) {
                    TiYoExtractor.extractMedia(rawUrl)
                }

                // A null extraction is reported as download_failed, while a null save further down
                // uses download_error_network, so the two messages tell the phases apart.
                if (extractedTrack == null) {
                    layoutDownloadProgress.visibility = View.GONE
                    btnDownload.isEnabled = true
                    layoutDownloadError.visibility = View.VISIBLE
                    tvDownloadErrorMsg.text = getString(R.string.download_failed)
                    return@launch
                }

                // Switch to determinate progress for the download phase
                pbDownload.isIndeterminate = false
                pbDownload.progress = 0
                tvDownloadStatus.text = getString(R.string.downloading_progress, extractedTrack.title)

                val savedTrack = withContext(Dispatchers.IO) {
                    TiYoExtractor.saveRecord(this@MainActivity, extractedTrack)
                }

                layoutDownloadProgress.visibility = View.GONE
                btnDownload.isEnabled = true

                // On success the field is cleared and the record is added before playback, so the
                // refreshHistory inside playTrack already lists the new entry.
                if (savedTrack != null) {
                    etUrl.setText("")
                    historyManager.addRecord(savedTrack)
                    refreshHistory()
                    Toast.makeText(this@MainActivity, getString(R.string.download_success), Toast.LENGTH_SHORT).show()
                    // Auto-play newly downloaded track immediately!
                    playTrack(savedTrack)
                } else {
                    layoutDownloadError.visibility = View.VISIBLE
                    tvDownloadErrorMsg.text = getString(R.string.download_error_network)
                }
            } catch (e: CancellationException) {
                // Cancelled through cancelActiveDownload(), which already updated the UI
            } catch (e: Exception) {
                // Any other failure shows the exception's message, falling back to download_failed
                // when that message is null.
                layoutDownloadProgress.visibility = View.GONE
                btnDownload.isEnabled = true
                layoutDownloadError.visibility = View.VISIBLE
                tvDownloadErrorMsg.text = e.message ?: getString(R.string.download_failed)
            } finally {
                // Cleared on every exit, including cancellation and early return, unless a newer
                // download has already taken its place.
                if (activeDownloadJob === coroutineContext[kotlinx.coroutines.Job]) activeDownloadJob = null
            }
        }
    }

    /**
     * Sets only the title, artist and source labels; the status text, icon and animations are left
     * to onPlaybackStateChanged. Any source other than "tiktok" (case-insensitive) is labelled
     * YOUTUBE.
     */
    private fun playTrack(track: TrackRecord) {
        // Update player card view text
        tvPlayerTitle.text = track.title
        tvPlayerArtist.text = track.artist
        tvPlayerSource.text = if (track.source.equals("tiktok", ignoreCase = true)) "TIKTOK" else "YOUTUBE"

        // Start playback
        AudioPlayerManager.playTrack(this@MainActivity, track)
        refreshHistory()
    }

    /**
     * Finds the loaded track's position in the current history order and plays the entry after it.
     * For example, with 3 entries and the current one at index 2, or with no match (-1), it wraps
     * to index 0.
     */
    private fun playNextTrack() {
        val currentHistory = historyManager.getHistory()
        if (currentHistory.isEmpty()) return

        val currentTrack = AudioPlayerManager.getCurrentTrack()
        val currentIndex = currentHistory.indexOfFirst { it.id == currentTrack?.id }
        val nextIndex = if (currentIndex != -1 && currentIndex + 1 < currentHistory.size) {
            currentIndex + 1
        } else {
            0 // Wrap around to start
        }

        val nextTrack = currentHistory[nextIndex]
        playTrack(nextTrack)
    }

    /**
     * The mirror of playNextTrack. With the current entry at index 0, or with no match, it plays
     * the last entry, index size-1.
     */
    private fun playPreviousTrack() {
        val currentHistory = historyManager.getHistory()
        if (currentHistory.isEmpty()) return

        val currentTrack = AudioPlayerManager.getCurrentTrack()
        val currentIndex = currentHistory.indexOfFirst { it.id == currentTrack?.id }
        val prevIndex = if (currentIndex > 0) {
            currentIndex - 1
        } else {
            currentHistory.size - 1 // Wrap around to end
        }

        val prevTrack = currentHistory[prevIndex]
        playTrack(prevTrack)
    }

    // PlayerListener implementation to sync player state/equalizer
    override fun onPlaybackStateChanged(isPlaying: Boolean, track: TrackRecord?) {
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so this callback works from any thread.
        runOnUiThread {
            if (isPlaying) {
                tvPlayerStatus.text = getString(R.string.now_playing_title)
                ivBtnPlayPause.setImageResource(R.drawable.ic_pause)
                equalizerView.start()
                vinylDiscView.startSpin()
            } else {
                tvPlayerStatus.text = getString(R.string.paused_title)
                ivBtnPlayPause.setImageResource(R.drawable.ic_play_arrow)
                equalizerView.stop()
                vinylDiscView.pauseSpin()
            }
            // A full rebind is used because which row counts as playing comes from the adapter's
            // predicate reading live player state, not from the data set.
            historyAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The total label is refreshed on every update, but the elapsed label and thumb are left alone
     * while the user drags. For example, 45000 of 180000 ms gives progress 250 and labels 00:45 /
     * 03:00.
     */
    override fun onProgressUpdate(currentMs: Int, totalMs: Int) {
        runOnUiThread {
            if (!userIsSeeking) tvPlayerElapsed.text = formatDuration(currentMs / 1000L)
            tvPlayerTotal.text = formatDuration(totalMs / 1000L)
            if (totalMs > 0 && !userIsSeeking) {
                sbPlayer.progress = ((currentMs.toFloat() / totalMs.toFloat()) * 1000).toInt()
            }
        }
    }

    override fun onTrackCompleted(track: TrackRecord) {
        runOnUiThread {
            equalizerView.stop()
            vinylDiscView.pauseSpin()
            ivBtnPlayPause.setImageResource(R.drawable.ic_play_arrow)
            // With looping on, no next track is started here. Otherwise playback advances through
            // playNextTrack, which wraps to the first entry after the last one.
            if (!AudioPlayerManager.isLooping) {
                playNextTrack()
            }
        }
    }

    override fun onError(message: String) {
        runOnUiThread {
            equalizerView.stop()
            // Uses stopSpin, as resetPlayerUi does, where a plain pause uses pauseSpin. The track
            // labels are kept.
            vinylDiscView.stopSpin()
            ivBtnPlayPause.setImageResource(R.drawable.ic_play_arrow)
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSkipNextRequested() {
        runOnUiThread {
            // Skip requests from the manager reuse the same history-order logic as automatic
            // advance after a track completes.
            playNextTrack()
        }
    }

    override fun onSkipPreviousRequested() {
        runOnUiThread {
            playPreviousTrack()
        }
    }

    /**
     * Reads a fresh list from historyManager on each call. An empty library hides the list and the
     * clear-all button and shows the empty-state layout instead.
     */
    fun refreshHistory() {
        val history = historyManager.getHistory()
        historyAdapter.updateData(history)
        tvHistoryCount.text = getString(R.string.library_title, history.size)

        if (history.isEmpty()) {
            layoutEmptyHistory.visibility = View.VISIBLE
            rvHistory.visibility = View.GONE
            btnClearAll.visibility = View.GONE
        } else {
            layoutEmptyHistory.visibility = View.GONE
            rvHistory.visibility = View.VISIBLE
            btnClearAll.visibility = View.VISIBLE
        }
    }

    /**
     * Resolves the attribute against the current activity theme and returns only typedValue.data,
     * which holds the color when the attribute resolves to a color value.
     */
    private fun resolveThemeColor(attrRes: Int): Int {
        val typedValue = TypedValue()
        theme.resolveAttribute(attrRes, typedValue, true)
        return typedValue.data
    }

    /**
     * Pulls state from AudioPlayerManager directly. With no loaded track, only the speed label and
     * loop tint are set before the card is reset and the method returns.
     */
    private fun syncPlayerUi() {
        // Apply speed label and loop icon tint
        btnPlayerSpeed.text = "${AudioPlayerManager.currentSpeed}X ▾"
        btnPlayerLoop.imageTintList = android.content.res.ColorStateList.valueOf(
            resolveThemeColor(
                if (AudioPlayerManager.isLooping) {
                    com.google.android.material.R.attr.colorPrimary
                } else {
                    R.attr.appTextPrimary
                },
            ),
        )

        val track = AudioPlayerManager.getCurrentTrack()
        if (track == null) {
            resetPlayerUi()
            return
        }

        tvPlayerTitle.text = track.title
        tvPlayerArtist.text = track.artist
        tvPlayerSource.text = if (track.source.equals("tiktok", ignoreCase = true)) "TIKTOK" else "YOUTUBE"

        if (AudioPlayerManager.isPlaying) {
            tvPlayerStatus.text = getString(R.string.now_playing_title)
            ivBtnPlayPause.setImageResource(R.drawable.ic_pause)
            equalizerView.start()
            vinylDiscView.startSpin()
        } else {
            tvPlayerStatus.text = getString(R.string.paused_title)
            ivBtnPlayPause.setImageResource(R.drawable.ic_play_arrow)
            equalizerView.stop()
            vinylDiscView.pauseSpin()
        }

        val currentMs = AudioPlayerManager.currentPosition
        val totalMs = AudioPlayerManager.duration
        tvPlayerElapsed.text = formatDuration(currentMs / 1000L)
        tvPlayerTotal.text = formatDuration(totalMs / 1000L)
        // Uses the same 0–1000 mapping as onProgressUpdate. A zero or unknown duration puts the
        // thumb at the start instead of dividing by zero.
        if (totalMs > 0) {
            sbPlayer.progress = ((currentMs.toFloat() / totalMs.toFloat()) * 1000).toInt()
        } else {
            sbPlayer.progress = 0
        }
    }

    private fun resetPlayerUi() {
        tvPlayerStatus.text = getString(R.string.now_playing_title)
        tvPlayerTitle.text = getString(R.string.no_track_selected)
        tvPlayerArtist.text = getString(R.string.player_subtitle)
        tvPlayerSource.text = "YouTube / TikTok"
        tvPlayerElapsed.text = "00:00"
        tvPlayerTotal.text = "00:00"
        sbPlayer.progress = 0
        ivBtnPlayPause.setImageResource(R.drawable.ic_play_arrow)
        equalizerView.stop()
        vinylDiscView.stopSpin()
    }

    /**
     * The message variant is chosen when the dialog opens. The confirm handler checks the loaded
     * track again, because playback may change while the dialog is open.
     */
    private fun showDeleteTrackConfirmationDialog(track: TrackRecord) {
        val currentTrack = AudioPlayerManager.getCurrentTrack()
        val isPlayingThisTrack = currentTrack?.id == track.id

        val message = if (isPlayingThisTrack) {
            getString(R.string.delete_playing_track_message, track.title)
        } else {
            getString(R.string.delete_track_message, track.title)
        }

        AlertDialog.Builder(this@MainActivity)
            .setTitle(getString(R.string.delete_track_title))
            .setMessage(message)
            .setPositiveButton(getString(R.string.delete_confirm)) { _, _ ->
                // Stop player if it's the active track being removed
                val activeTrack = AudioPlayerManager.getCurrentTrack()
                if (activeTrack?.id == track.id) {
                    // Clears the manager's track and stops the playback service before the file is
                    // removed, then resetPlayerUi shows the empty card.
                    AudioPlayerManager.stop(clearCurrentTrack = true)
                    AudioPlaybackService.stop(this@MainActivity)
                    resetPlayerUi()
                }

                // Delete from MediaStore
                val fileName = java.io.File(track.localFilePath).name
                if (fileName.isNotBlank()) {
                    StorageCleaner.deleteFromMediaStore(this@MainActivity, fileName)
                }

                // Delete history record
                historyManager.deleteRecord(track.id)
                refreshHistory()
                Toast.makeText(this@MainActivity, getString(R.string.track_deleted), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(getString(R.string.dialog_cancel), null)
            .show()
    }

    private fun showClearAllConfirmationDialog() {
        AlertDialog.Builder(this@MainActivity)
            .setTitle(getString(R.string.clear_all_title))
            .setMessage(getString(R.string.clear_all_message))
            .setPositiveButton(getString(R.string.clear_all_confirm)) { _, _ ->
                // Get current items before clear
                val currentItems = historyManager.getHistory()
                val activeTrack = AudioPlayerManager.getCurrentTrack()

                // Stop player if active at all
                if (activeTrack != null) {
                    AudioPlayerManager.stop(clearCurrentTrack = true)
                    AudioPlaybackService.stop(this@MainActivity)
                    resetPlayerUi()
                }

                // Delete all local files from MediaStore
                currentItems.forEach { record ->
                    val fileName = java.io.File(record.localFilePath).name
                    if (fileName.isNotBlank()) {
                        StorageCleaner.deleteFromMediaStore(this@MainActivity, fileName)
                    }
                }

                // Clear the history records
                historyManager.clearAllExceptPlaying(null)
                refreshHistory()
                Toast.makeText(this@MainActivity, getString(R.string.library_cleaned), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(getString(R.string.dialog_cancel), null)
            .show()
    }

    private fun showTrackDetailBottomSheet(track: TrackRecord) {
        val currentPlayingTrack = AudioPlayerManager.getCurrentTrack()
        // Needs both a matching id and active playback, so a loaded but paused track counts as not
        // playing. The three callbacks below ignore their argument and act on the captured track.
        val isPlayingThisTrack = currentPlayingTrack?.id == track.id && AudioPlayerManager.isPlaying

        val sheet = TrackDetailBottomSheet.newInstance(
            track,
            isPlayingThisTrack,
            { _ ->
                // Play Track callback
                historyManager.moveToTop(track.id)
                refreshHistory()
                playTrack(track)
            },
            { _ ->
                // Re-Download Track callback
                redownloadTrack(track)
            },
            { _ ->
                // Delete Track callback
                showDeleteTrackConfirmationDialog(track)
            }
        )
        sheet.show(supportFragmentManager, "TrackDetailBottomSheet")
    }

    /**
     * Stops playback of this track without clearing the loaded track, unlike delete. It then sends
     * the stored URL through the normal pipeline, whose success path adds a new history record and
     * plays it.
     */
    private fun redownloadTrack(track: TrackRecord) {
        // Stop player if this track is the active one
        val activeTrack = AudioPlayerManager.getCurrentTrack()
        if (activeTrack?.id == track.id) {
            AudioPlayerManager.stop()
        }
        Toast.makeText(this@MainActivity, getString(R.string.redownload_started, track.title), Toast.LENGTH_SHORT).show()
        etUrl.setText(track.url)
        startDownloadPipeline(track.url)
    }

    fun formatFileSize(bytes: Long): String {
        // For example, 1572864 bytes gives 1.5 MB, and zero or negative sizes return "0 MB". The
        // decimal separator follows the default locale.
        if (bytes <= 0) return "0 MB"
        val mb = bytes / (1024.0 * 1024.0)
        return String.format(Locale.getDefault(), "%.1f MB", mb)
    }

    /**
     * Must run before setContentView so the inflated views take this theme's attributes. Any
     * unlisted key, including "dark", falls back to the Dark style.
     */
    private fun applyTheme(themeKey: String) {
        val resId = when (themeKey) {
            "obsidian_mono" -> R.style.Theme_TiYo2mp3_ObsidianMono
            "nordic_slate" -> R.style.Theme_TiYo2mp3_NordicSlate
            "sunset_copper" -> R.style.Theme_TiYo2mp3_SunsetCopper
            "sage_paper" -> R.style.Theme_TiYo2mp3_SagePaper
            "rose_velvet" -> R.style.Theme_TiYo2mp3_RoseVelvet
            "light" -> R.style.Theme_TiYo2mp3_Light
            "xianxia_celestial" -> R.style.Theme_TiYo2mp3_XianxiaCelestial
            "xianxia_peach" -> R.style.Theme_TiYo2mp3_XianxiaPeach
            "xianxia_moonlight" -> R.style.Theme_TiYo2mp3_XianxiaMoonlight
            "frosted_glass" -> R.style.Theme_TiYo2mp3_FrostedGlass
            "aurora_blur" -> R.style.Theme_TiYo2mp3_AuroraBlur
            "emerald_blur" -> R.style.Theme_TiYo2mp3_EmeraldBlur
            "purple" -> R.style.Theme_TiYo2mp3_Purple
            else -> R.style.Theme_TiYo2mp3_Dark
        }
        setTheme(resId)
    }

    /**
     * A saved custom photo takes priority when its file still exists. Otherwise only the three
     * xianxia themes have a bundled wallpaper, and every other theme hides the background and
     * overlay. Decoding runs on the calling thread; only the downscaling moves to
     * Dispatchers.Default.
     */
    private fun loadCustomBackground() {
        val theme = historyManager.theme
        val customPath = historyManager.customBgPath
        val blurPercent = historyManager.bgBlurPercent

        val backgroundBitmap = if (!customPath.isNullOrBlank() && java.io.File(customPath).exists()) {
            // Decode user custom photo file
            android.graphics.BitmapFactory.decodeFile(customPath)
        } else {
            // Resolve default bundled wallpaper based on active theme
            val defaultResId = when (theme) {
                "xianxia_celestial" -> R.drawable.bg_xianxia_celestial
                "xianxia_peach" -> R.drawable.bg_xianxia_peach
                "xianxia_moonlight" -> R.drawable.bg_xianxia_moonlight
                else -> null
            }
            if (defaultResId != null) {
                android.graphics.BitmapFactory.decodeResource(resources, defaultResId)
            } else {
                null
            }
        }

        if (backgroundBitmap != null) {
            ivCustomBg.visibility = View.VISIBLE
            vCustomBgOverlay.visibility = View.VISIBLE
            lifecycleScope.launch(Dispatchers.Default) {
                // Approximate the blur by downscaling; the ImageView scales it back up
                val factor = 1 + blurPercent / 10
                val blurred: Bitmap = if (factor > 1) {
                    Bitmap.createScaledBitmap(
                        backgroundBitmap,
                        maxOf(1, backgroundBitmap.width / factor),
                        maxOf(1, backgroundBitmap.height / factor),
                        true,
                    )
                } else {
                    backgroundBitmap
                }
                withContext(Dispatchers.Main) {
                    ivCustomBg.setImageBitmap(blurred)
                }
            }
        } else {
            ivCustomBg.visibility = View.GONE
            vCustomBgOverlay.visibility = View.GONE
        }
    }

    /**
     * Builds the settings dialog from a custom layout. Every choice is written to historyManager
     * as soon as it is made, not when Done is pressed.
     */
    private fun showThemeAndWallpaperDialog() {
        val context = this@MainActivity
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_theme_custom, null)

        val tilThemeSelect: TextInputLayout = dialogView.findViewById(R.id.til_theme_select)
        val actvThemeSelect: AutoCompleteTextView = dialogView.findViewById(R.id.actv_theme_select)
        val btnPickPhoto: MaterialButton = dialogView.findViewById(R.id.btn_pick_photo)
        val btnRemovePhoto: MaterialButton = dialogView.findViewById(R.id.btn_remove_custom_photo)
        val sliderBgBlur: Slider = dialogView.findViewById(R.id.slider_bg_blur)
        val tvBlurValue: TextView = dialogView.findViewById(R.id.tv_blur_value)
        val btnCheckUpdate: MaterialButton = dialogView.findViewById(R.id.btn_check_update)
        val btnCleanStorage: MaterialButton = dialogView.findViewById(R.id.btn_clean_storage)
        val btnDone: MaterialButton = dialogView.findViewById(R.id.btn_theme_done)

        // 1. Theme dropdown selection
        val currentTheme = historyManager.theme
        // Selects between the light and dark dialog frame colors and the dim level applied further
        // down.
        val isLightTheme = currentTheme == "light" || currentTheme == "frosted_glass" || currentTheme == "sage_paper"

        val themeOptions = listOf(
            "obsidian_mono" to getString(R.string.theme_name_obsidian_mono),
            "nordic_slate" to getString(R.string.theme_name_nordic_slate),
            "sunset_copper" to getString(R.string.theme_name_sunset_copper),
            "sage_paper" to getString(R.string.theme_name_sage_paper),
            "rose_velvet" to getString(R.string.theme_name_rose_velvet),
            "light" to getString(R.string.theme_name_light),
            "frosted_glass" to getString(R.string.theme_name_frosted),
            "xianxia_celestial" to getString(R.string.theme_name_celestial),
            "xianxia_peach" to getString(R.string.theme_name_peach),
            "xianxia_moonlight" to getString(R.string.theme_name_moonlight),
            "aurora_blur" to getString(R.string.theme_name_aurora),
            "emerald_blur" to getString(R.string.theme_name_emerald),
            "purple" to getString(R.string.theme_name_purple),
            "dark" to getString(R.string.theme_name_dark)
        )

        val adapter = ArrayAdapter(context, R.layout.item_dropdown_theme, themeOptions.map { it.second })
        actvThemeSelect.setAdapter(adapter)

        // Shows the label of the stored theme, or the "dark" label when the stored key is not in
        // the list. Passing false to setText keeps the dropdown from filtering.
        val activeLabel = themeOptions.find { it.first == currentTheme }?.second
            ?: themeOptions.find { it.first == "dark" }?.second
            ?: ""
        actvThemeSelect.setText(activeLabel, false)

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        actvThemeSelect.setOnItemClickListener { parent, _, position, _ ->
            val selectedLabel = parent.getItemAtPosition(position).toString()
            // Looks up the key by label first and falls back to the list position, and picking the
            // current theme again does nothing. A new key is saved, and recreate() rebuilds the
            // activity so onCreate applies it.
            val targetKey = themeOptions.find { it.second == selectedLabel }?.first ?: themeOptions.getOrNull(position)?.first
            if (targetKey != null && targetKey != currentTheme) {
                historyManager.theme = targetKey
                dialog.dismiss()
                recreate()
            }
        }

        // 2. Wallpaper Configuration
        val customPath = historyManager.customBgPath
        btnRemovePhoto.visibility = if (!customPath.isNullOrBlank()) View.VISIBLE else View.GONE

        btnPickPhoto.setOnClickListener {
            // The picked image comes back through pickPhotoLauncher, which copies and applies it
            // while the dialog stays open.
            pickPhotoLauncher.launch("image/*")
        }
        btnRemovePhoto.setOnClickListener {
            // Clearing the path makes loadCustomBackground fall back to the theme's bundled
            // wallpaper, or to none.
            historyManager.customBgPath = null
            loadCustomBackground()
            btnRemovePhoto.visibility = View.GONE
            Toast.makeText(this@MainActivity, getString(R.string.wallpaper_reset), Toast.LENGTH_SHORT).show()
        }

        // 3. Wallpaper Blur config
        val initialBlur = historyManager.bgBlurPercent
        sliderBgBlur.value = initialBlur.toFloat()
        tvBlurValue.text = "$initialBlur%"

        // Every slider change persists the value and reloads the background, so the blur preview
        // updates while dragging.
        sliderBgBlur.addOnChangeListener { _, value, _ ->
            val percent = value.toInt()
            tvBlurValue.text = "$percent%"
            historyManager.bgBlurPercent = percent
            loadCustomBackground()
        }

        // 4. Storage cleanup configuration
        btnCleanStorage.setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                StorageCleaner.executeCleanup(this@MainActivity)
            }
        }

        // 5. Check Update
        btnCheckUpdate.setOnClickListener {
            checkForUpdates(false)
        }

        // 6. Close dialog
        btnDone.setOnClickListener { dialog.dismiss() }

        dialog.show()
        dialog.window?.let { window ->
            val radiusPx = (28 * resources.displayMetrics.density).toInt()
            val insetPx = (20 * resources.displayMetrics.density).toInt()

            val backgroundShape = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = radiusPx.toFloat()
                if (isLightTheme) {
                    setColor(android.graphics.Color.parseColor("#FFFFFF"))
                    setStroke((1.5f * resources.displayMetrics.density).toInt(), android.graphics.Color.parseColor("#CBD5E1"))
                } else {
                    setColor(android.graphics.Color.parseColor("#E6111827"))
                    setStroke((1.5f * resources.displayMetrics.density).toInt(), android.graphics.Color.parseColor("#4D38BDF8"))
                }
            }
            // The inset leaves a transparent margin around the rounded frame.
            window.setBackgroundDrawable(android.graphics.drawable.InsetDrawable(backgroundShape, insetPx))

            val backdropDim = if (isLightTheme) 0.35f else 0.50f
            window.setDimAmount(backdropDim)

            // Blur-behind is requested only on Android 12 (API 31) and later; older versions get
            // only the dim.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                window.attributes = window.attributes.apply { blurBehindRadius = 40 }
            }

            // Clips the content to the same corner radius as the background so children cannot
            // draw over the rounded corners.
            dialogView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radiusPx.toFloat())
                }
            }
            dialogView.clipToOutline = true

            // Posted so the scroll reset runs after layout, returning the content to the top.
            dialogView.post {
                dialogView.scrollTo(0, 0)
            }
        }
    }

    /**
     * Registered as a property initializer so it happens during construction, before the activity
     * is started, as the Activity Result API requires. A cancelled pick returns null and is
     * ignored.
     */
    private val pickPhotoLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        uri?.let {
            saveAndApplyCustomWallpaper(it)
        }
    }

    /**
     * Copies the picked content into one fixed file in app storage, replacing any earlier
     * wallpaper. It then stores that file's absolute path, so loadCustomBackground reads the copy
     * rather than the external URI. Any exception is shown as a toast and leaves the stored path
     * unchanged.
     */
    private fun saveAndApplyCustomWallpaper(uri: Uri) {
        try {
            val targetFile = java.io.File(filesDir, "custom_wallpaper.jpg")
            val inputStream = contentResolver.openInputStream(uri)
            targetFile.outputStream().use { output ->
                inputStream?.use { input ->
                    input.copyTo(output)
                }
            }
            historyManager.customBgPath = targetFile.absolutePath
            loadCustomBackground()
            Toast.makeText(this, getString(R.string.wallpaper_applied), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on lifecycleScope's main dispatcher. An available update always shows the dialog, while
     * silent only suppresses the up-to-date and error toasts.
     */
    private fun checkForUpdates(silent: Boolean = true) {
        lifecycleScope.launch {
            val result = UpdateManager.checkForUpdates(this@MainActivity)
            if (result is UpdateCheckResult.UpdateAvailable) {
                UpdateManager.showUpdateDialog(this@MainActivity, result.info)
            } else if (result is UpdateCheckResult.UpToDate) {
                if (!silent) {
                    Toast.makeText(
                        this@MainActivity,
                        "You have the latest version!",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } else if (result is UpdateCheckResult.Error) {
                if (!silent) {
                    Toast.makeText(
                        this@MainActivity,
                        result.message,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }

    /**
     * For example, 125 s gives 02:05 and 3725 s gives 01:02:05, since the hours field appears only
     * from 60 minutes up. Zero or negative input gives 00:00.
     */
    private fun formatDuration(seconds: Long): String {
        if (seconds <= 0) return "00:00"
        val mins = seconds / 60
        val secs = seconds % 60
        return if (mins >= 60) {
            val hours = mins / 60
            val remainingMins = mins % 60
            String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, remainingMins, secs)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", mins, secs)
        }
    }

    companion object {
        /**
         * Key of the URL extra that handleIntent reads, removes and then downloads from.
         */
        const val EXTRA_AUTO_DOWNLOAD_URL = "extra_auto_download_url"
    }
}
