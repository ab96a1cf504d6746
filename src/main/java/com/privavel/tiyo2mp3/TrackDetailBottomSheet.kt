/*
 * Shows one saved track in a bottom sheet with its title, artist, link, file path, a colored
 * source badge, and formatted length and size. It also offers share, copy and action buttons. A
 * caller builds the sheet through newInstance, which stores the record, a playing flag and three
 * callbacks in plain fields. onCreateView reads those fields to bind the views and attach
 * listeners. Play, redownload and delete close the sheet and hand the bound record to the caller's
 * callback, so the sheet itself never changes the track. Sharing the audio file goes through
 * FileProvider with a temporary read grant.
 */
package com.privavel.tiyo2mp3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import java.io.File
import java.util.Locale

/**
 * Fields are set only through newInstance. A fragment the system recreates comes back with them
 * unset, because they are not saved in the arguments Bundle, so it closes at once.
 */
class TrackDetailBottomSheet : BottomSheetDialogFragment() {

    /**
     * A null record marks a sheet that was not built through newInstance; onCreate and
     * onCreateView both branch on it.
     */
    private var record: TrackRecord? = null
    private var isCurrentlyPlaying: Boolean = false
    /**
     * Every callback is invoked with ?., so a button whose callback is null only closes the sheet.
     */
    private var onPlayClick: ((TrackRecord) -> Unit)? = null
    private var onRedownloadClick: ((TrackRecord) -> Unit)? = null
    private var onDeleteClick: ((TrackRecord) -> Unit)? = null

    companion object {
        /**
         * Only isCurrentlyPlaying has a default, which is false, so a caller must pass all three
         * callbacks.
         */
        fun newInstance(
            track: TrackRecord,
            isCurrentlyPlaying: Boolean = false,
            onPlay: (TrackRecord) -> Unit,
            onRedownload: (TrackRecord) -> Unit,
            onDelete: (TrackRecord) -> Unit
        ): TrackDetailBottomSheet {
            val bs = TrackDetailBottomSheet()
            bs.record = track
            bs.isCurrentlyPlaying = isCurrentlyPlaying
            bs.onPlayClick = onPlay
            bs.onRedownloadClick = onRedownload
            bs.onDeleteClick = onDelete
            return bs
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (after a rotation, say) without its record and callbacks: it
        // closes instead of showing an empty sheet whose buttons do nothing.
        if (record == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_track_detail, container, false)
        // Without a record (a recreated sheet that is closing), the inflated layout is returned
        // unbound and no click listeners are attached.
        val track = record ?: return view

        val tvSource = view.findViewById<TextView>(R.id.tv_detail_source)
        val tvQuality = view.findViewById<TextView>(R.id.tv_detail_quality)
        val tvTitle = view.findViewById<TextView>(R.id.tv_detail_title)
        val tvArtist = view.findViewById<TextView>(R.id.tv_detail_artist)
        val tvOriginalUrl = view.findViewById<TextView>(R.id.tv_detail_original_url)
        val btnShareUrl = view.findViewById<ImageView>(R.id.btn_share_url)
        val btnCopyUrl = view.findViewById<ImageView>(R.id.btn_copy_url)
        val tvDuration = view.findViewById<TextView>(R.id.tv_detail_duration)
        val tvSize = view.findViewById<TextView>(R.id.tv_detail_size)
        val tvPath = view.findViewById<TextView>(R.id.tv_detail_path)
        val btnShareFile = view.findViewById<ImageView>(R.id.btn_share_file)
        val btnDelete = view.findViewById<MaterialButton>(R.id.btn_detail_delete)
        val btnPlay = view.findViewById<MaterialButton>(R.id.btn_detail_play)
        val btnRedownload = view.findViewById<MaterialButton>(R.id.btn_detail_redownload)

        // Bind values
        tvTitle.text = track.title
        tvArtist.text = track.artist
        tvOriginalUrl.text = track.url
        tvPath.text = track.localFilePath

        // Source badges with colors
        if (track.source.equals("tiktok", ignoreCase = true)) {
            tvSource.text = "TIKTOK"
            tvSource.setBackgroundResource(R.drawable.bg_badge_tiktok)
            tvSource.setTextColor(Color.parseColor("#DDD6FE"))
        } else {
            tvSource.text = "YOUTUBE"
            tvSource.setBackgroundResource(R.drawable.bg_badge_youtube)
            tvSource.setTextColor(Color.parseColor("#FCA5A5"))
        }

        // Formatted duration and file size
        tvDuration.text = getString(R.string.detail_duration, formatDuration(track.durationSeconds))
        tvSize.text = getString(R.string.detail_size, formatFileSize(track.fileSizeBytes))

        // Share Media URL
        btnShareUrl.setOnClickListener {
            // The shared text holds the title and the link on two lines, and the title is also
            // sent as the subject.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, track.title)
                putExtra(Intent.EXTRA_TEXT, "${track.title}\n${track.url}")
            }
            startActivity(Intent.createChooser(intent, getString(R.string.share_link_chooser)))
        }

        // Copy Link URL to clipboard
        btnCopyUrl.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only track.url is copied. Setting the primary clip replaces whatever the clipboard
            // held before.
            val clip = ClipData.newPlainText("Media URL", track.url)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, getString(R.string.copy_link_toast), Toast.LENGTH_SHORT).show()
        }

        // Share MP3 using FileProvider
        btnShareFile.setOnClickListener {
            shareMp3File(requireContext(), track)
        }

        // Action Buttons
        btnPlay.setOnClickListener {
            // Each action button closes the sheet first and then passes the same bound track to
            // its callback.
            dismiss()
            onPlayClick?.invoke(track)
        }

        btnRedownload.setOnClickListener {
            dismiss()
            onRedownloadClick?.invoke(track)
        }

        // The enabled state, opacity, red outline, text color and label are all set on each bind,
        // so they override whatever the layout declares.
        btnDelete.isEnabled = true
        btnDelete.alpha = 1.0f
        btnDelete.strokeColor = ColorStateList.valueOf(Color.parseColor("#EF4444"))
        btnDelete.setTextColor(Color.parseColor("#EF4444"))
        btnDelete.text = getString(R.string.detail_btn_delete)
        btnDelete.setOnClickListener {
            dismiss()
            onDeleteClick?.invoke(track)
        }

        return view
    }

    private fun shareMp3File(context: Context, track: TrackRecord) {
        // The path comes straight from the record. A file that does not exist shows a toast and
        // returns before any FileProvider call.
        val file = File(track.localFilePath)
        if (!file.exists()) {
            Toast.makeText(context, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // The authority is the package name plus .provider. getUriForFile throws when that
            // authority or the file's folder is not configured for the provider, and the catch
            // below turns that into a toast.
            val authority = context.packageName + ".provider"
            val fileUri: Uri = FileProvider.getUriForFile(context, authority, file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/mpeg"
                putExtra(Intent.EXTRA_STREAM, fileUri)
                putExtra(Intent.EXTRA_SUBJECT, track.title)
                putExtra(Intent.EXTRA_TEXT, "${track.title} (${track.url})")
                // The read grant lets the chosen app open the content URI without storage
                // permission of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, getString(R.string.share_file_chooser)))
        } catch (e: Exception) {
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Durations under an hour print as mm:ss and longer ones as hh:mm:ss. For example, 3725
     * seconds gives m=62 and s=5, then h=1 and rm=2, which prints 01:02:05. Zero or negative input
     * prints 00:00.
     */
    private fun formatDuration(seconds: Long): String {
        if (seconds <= 0) return "00:00"
        val m = seconds / 60
        val s = seconds % 60
        return if (m >= 60) {
            val h = m / 60
            val rm = m % 60
            String.format(Locale.getDefault(), "%02d:%02d:%02d", h, rm, s)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", m, s)
        }
    }

    /**
     * Bytes are divided by 1024*1024 and shown with one decimal in the default locale, so 5242880
     * bytes shows 5.0 MB. Zero or negative input shows 0 MB.
     */
    private fun formatFileSize(bytes: Long): String {
        if (bytes <= 0) return "0 MB"
        val mb = bytes / (1024.0 * 1024.0)
        return String.format(Locale.getDefault(), "%.1f MB", mb)
    }
}
