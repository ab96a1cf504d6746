/*
 * Binds a list of TrackRecord entries to item_history rows in a RecyclerView and forwards taps to
 * the caller's callbacks. For each row, onBindViewHolder asks isPlayingChecker whether that record
 * is the active track and uses the answer for the title colour and the play/pause icon. The
 * adapter does not watch playback itself, so a changed playing state only appears after a rebind.
 * updateData swaps the list and rebinds every row.
 */
package com.privavel.tiyo2mp3

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.imageview.ShapeableImageView

import java.util.Locale

class HistoryAdapter(
    private var items: List<TrackRecord>,
    private val onItemClick: (TrackRecord) -> Unit,
    private val onItemLongClick: (TrackRecord) -> Unit,
    private val onPlayClick: (TrackRecord) -> Unit,
    private val onPinClick: (TrackRecord) -> Unit,
    private val onDeleteClick: (TrackRecord) -> Unit,
    private val isPlayingChecker: (TrackRecord) -> Boolean
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so binding a recycled row does no further
     * findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivThumb: ShapeableImageView = view.findViewById(R.id.iv_thumb)
        val tvSourceBadge: TextView = view.findViewById(R.id.tv_source_badge)
        val tvPinnedIcon: TextView = view.findViewById(R.id.tv_pinned_icon)
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        val tvArtistMeta: TextView = view.findViewById(R.id.tv_artist_meta)
        val btnPin: ImageView = view.findViewById(R.id.btn_pin)
        val btnPlay: ImageView = view.findViewById(R.id.btn_play)
        val btnDelete: ImageView = view.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = items[position]
        // Evaluated on every bind, so the playing highlight is only as fresh as the last rebind of
        // this row.
        val isPlaying = isPlayingChecker(rec)
        
        val ctx = holder.itemView.context
        // One TypedValue is reused for both theme lookups, so each colour must be read from data
        // before the next resolveAttribute overwrites it.
        val typedValue = android.util.TypedValue()
        ctx.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, typedValue, true)
        val colorPrimary = typedValue.data
        ctx.theme.resolveAttribute(R.attr.appTextPrimary, typedValue, true)
        val colorTextPrimary = typedValue.data

        holder.tvTitle.text = rec.title
        holder.tvTitle.setTextColor(if (isPlaying) colorPrimary else colorTextPrimary)

        // Any source other than "tiktok" in any letter case, including an empty one, gets the YT
        // badge.
        if (rec.source.equals("tiktok", ignoreCase = true)) {
            holder.tvSourceBadge.text = "TT"
            holder.tvSourceBadge.setBackgroundResource(R.drawable.bg_badge_tiktok)
            holder.tvSourceBadge.setTextColor(Color.parseColor("#DDD6FE"))
        } else {
            holder.tvSourceBadge.text = "YT"
            holder.tvSourceBadge.setBackgroundResource(R.drawable.bg_badge_youtube)
            holder.tvSourceBadge.setTextColor(Color.parseColor("#FCA5A5"))
        }

        // Both branches set visibility, because a recycled holder keeps the state from its
        // previous record.
        holder.tvPinnedIcon.visibility = if (rec.isPinned) View.VISIBLE else View.GONE

        holder.btnPin.imageTintList = if (rec.isPinned) ColorStateList.valueOf(Color.parseColor("#F59E0B")) else ColorStateList.valueOf(Color.parseColor("#94A3B8"))

        // Play and pause icons are chosen per row, so several rows show pause if the checker
        // matches more than one record.
        if (isPlaying) {
            holder.btnPlay.setImageResource(R.drawable.ic_pause)
            holder.btnPlay.imageTintList = ColorStateList.valueOf(colorPrimary)
        } else {
            holder.btnPlay.setImageResource(R.drawable.ic_play_arrow)
            holder.btnPlay.imageTintList = ColorStateList.valueOf(colorTextPrimary)
        }

        val durationStr = formatDuration(rec.durationSeconds)
        val sizeStr = formatFileSize(rec.fileSizeBytes)
        // A blank artist (empty or whitespace only) falls back to "Audio" so the meta line never
        // starts with an empty field.
        val artistDisplay = if (rec.artist.isNotBlank()) rec.artist else "Audio"
        holder.tvArtistMeta.text = "$artistDisplay • $durationStr • $sizeStr"

        // Every delete-button property is reset on each bind so a recycled holder cannot carry
        // over a disabled or faded look.
        holder.btnDelete.isEnabled = true
        holder.btnDelete.isClickable = true
        holder.btnDelete.alpha = 1.0f
        holder.btnDelete.imageTintList = ColorStateList.valueOf(Color.parseColor("#EF4444"))

        // Each listener captures this bind's rec, so a recycled row reports the record it
        // currently shows.
        holder.btnDelete.setOnClickListener {
            onDeleteClick(rec)
        }

        holder.itemView.setOnClickListener {
            onItemClick(rec)
        }

        // Returning true consumes the long press, so the ordinary item click does not also fire.
        holder.itemView.setOnLongClickListener {
            onItemLongClick(rec)
            true
        }

        holder.btnPlay.setOnClickListener {
            onPlayClick(rec)
        }

        holder.btnPin.setOnClickListener {
            onPinClick(rec)
        }
    }

    override fun getItemCount(): Int = items.size

    fun updateData(newItems: List<TrackRecord>) {
        items = newItems
        // Rebinds every row rather than computing a diff, which also refreshes the playing
        // highlight on all rows.
        notifyDataSetChanged()
    }

    /**
     * Non-positive durations show "00:00". For example, 125 s gives "02:05", and 3725 s gives
     * m=62, h=1, mins=2, s=5, shown as "01:02:05".
     */
    private fun formatDuration(seconds: Long): String {
        if (seconds <= 0) return "00:00"
        val m = seconds / 60
        val s = seconds % 60
        return if (m >= 60) {
            val h = m / 60
            val mins = m % 60
            String.format(Locale.getDefault(), "%02d:%02d:%02d", h, mins, s)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", m, s)
        }
    }

    /**
     * Uses binary megabytes with one decimal, for example 5,242,880 bytes gives "5.0 MB", and the
     * decimal separator follows the default locale. A non-positive size shows "MP3" in its place.
     */
    private fun formatFileSize(bytes: Long): String {
        if (bytes <= 0) return "MP3"
        val mb = bytes / (1024.0 * 1024.0)
        return String.format(Locale.getDefault(), "%.1f MB", mb)
    }
}
