/*
 * Extends MainActivity with a suspend call that has MediaDownloadManager fetch the extracted
 * audio, showing both download and conversion percentages on one progress bar, posted to the main
 * thread.
 */
package com.privavel.tiyo2mp3

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Download → convert path: downloads the extracted audio and reports download and conversion progress on the UI. */
suspend fun MainActivity.downloadRecord(extracted: ExtractedMedia): TrackRecord? =
    MediaDownloadManager.downloadAudio(
        this,
        extracted,
        { pct, _, _ ->
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                // Clearing indeterminate on every update keeps the bar from staying in spinner
                // mode.
                pbDownload.isIndeterminate = false
                pbDownload.progress = pct
                tvDownloadPercent.text = "$pct%"
            }
        },
        onConverting = { pct ->
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                pbDownload.isIndeterminate = false
                pbDownload.progress = pct
                tvDownloadPercent.text = "$pct%"
                // Only this status line tells conversion apart from downloading.
                tvDownloadStatus.text = getString(R.string.converting_mp3)
            }
        },
    )
