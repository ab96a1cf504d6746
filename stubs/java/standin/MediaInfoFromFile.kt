/*
 * Host part for Robolectric's MediaPlayer, which plays nothing: it tells ShadowMediaPlayer how
 * long a data source is, read from the file itself (a WAV's PCM size, or a constant-bitrate MP3's
 * first frame header and length), so that playback, progress and completion follow the real file.
 */
package standin

import java.io.File
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

object MediaInfoFromFile {

    fun install() {
        ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
            // No info for a missing or unknown file: the player's setDataSource then fails, as on a device.
            val duration = durationMs(File(ReflectionHelpers.getField<String>(source, "dataSource")))
            if (duration > 0) ShadowMediaPlayer.MediaInfo(duration.toInt(), 0) else null
        }
    }

    /** 0 when the file is missing or not a WAV or MP3. */
    fun durationMs(file: File): Long {
        if (!file.isFile) return 0
        val b = file.readBytes()
        fun u8(i: Int) = b[i].toInt() and 0xFF
        fun le(i: Int, n: Int) = (0 until n).sumOf { u8(i + it) shl (8 * it) }
        if (b.size > 44 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF") {
            val bytesPerSecond = le(28, 4)
            return if (bytesPerSecond > 0) (b.size - 44) * 1000L / bytesPerSecond else 0
        }
        var pos = 0
        if (b.size > 10 && String(b, 0, 3, Charsets.ISO_8859_1) == "ID3") {
            pos = 10 + (6..9).fold(0) { acc, i -> (acc shl 7) or (u8(i) and 0x7F) }
        }
        while (pos + 4 <= b.size && !(u8(pos) == 0xFF && (u8(pos + 1) and 0xE0) == 0xE0)) pos++
        if (pos + 4 > b.size) return 0
        val mpeg1 = (u8(pos + 1) shr 3) and 1 == 1
        val index = u8(pos + 2) shr 4
        val kbps = if (mpeg1) {
            intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)[index]
        } else {
            intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)[index]
        }
        return if (kbps > 0) (b.size - pos) * 8L / kbps else 0
    }
}
