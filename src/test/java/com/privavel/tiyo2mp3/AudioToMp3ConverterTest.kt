/*
 * Runs the converter end to end on real files in a temporary folder. One test copies a stored MP3
 * sample and checks the new tag bytes, the frame-counted duration and the copied length. Another
 * builds a two-second mono WAV in memory, transcodes it, and parses the output's frames
 * independently of the converter. The last feeds an HTML page and expects an IOException.
 */
package com.privavel.tiyo2mp3

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AudioToMp3ConverterTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Every call writes to out.mp3 in the test's folder, and newFile fails if that file already
     * exists, so each test converts once.
     */
    private fun convert(input: File, progress: MutableList<Int> = mutableListOf()) =
        AudioToMp3Converter.ensureValidMp3(input, folder.newFile("out.mp3"), "Título", "Artist", "TiYo2mp3") { progress += it }

    /** Duration from the MPEG frames that follow the tag, counted by this test. */
    private fun frameDurationMs(bytes: ByteArray): Long {
        // Parsing starts after the 10-byte header plus the tag size, read as four 7-bit bytes.
        var pos = 10 + (6..9).fold(0) { acc, i -> (acc shl 7) or (bytes[i].toInt() and 0x7F) }
        var samples = 0L
        var rate = 0
        // The walk stops at the first byte that is not 0xFF. The assertion below then requires
        // this to be the file's end, so nothing follows the frames.
        while (pos + 4 <= bytes.size && (bytes[pos].toInt() and 0xFF) == 0xFF) {
            val b1 = bytes[pos + 1].toInt() and 0xFF
            val b2 = bytes[pos + 2].toInt() and 0xFF
            // Any version other than MPEG 1 is treated as MPEG 2, with half the rate and
            // 576-sample frames.
            val mpeg1 = (b1 shr 3) and 1 == 1
            val kbps = (if (mpeg1) listOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
            else listOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160))[b2 shr 4]
            rate = listOf(44100, 48000, 32000)[(b2 shr 2) and 3] / (if (mpeg1) 1 else 2)
            val frameSamples = if (mpeg1) 1152 else 576
            samples += frameSamples
            // This uses the converter's length formula; a 128 kbps MPEG 2 frame at 22050 Hz is 576
            // / 8 * 128 * 1000 / 22050 = 417 bytes.
            pos += frameSamples / 8 * kbps * 1000 / rate + ((b2 shr 1) and 1)
        }
        assertEquals("frames run to the end", bytes.size, pos)
        // For example, 77 frames of 576 samples at 22050 Hz give 44352 * 1000 / 22050 = 2011 ms.
        return samples * 1000 / rate
    }

    @Test
    fun mp3IsCopiedBehindAnId3TagWithItsFrameDuration() {
        // The path is relative to the directory the tests run in.
        val input = File("stubs/data/city-lights.mp3")
        val result = convert(input)

        assertFalse(result.wasTranscoded)
        val out = result.file.readBytes()
        assertEquals("ID3", String(out, 0, 3))
        val latin = Charsets.ISO_8859_1
        // TIT2 followed by three zero bytes means the frame size fits in its last byte, below 256.
        assertTrue(String(out, 0, 200, latin).contains(String("TIT2".toByteArray() + 0 + 0 + 0, latin)))
        // The title is searched for as big-endian UTF-16 without a byte order mark, which is how
        // the tag's text follows its mark.
        assertTrue(String(out, 0, 200, latin).contains(String("Título".toByteArray(Charsets.UTF_16BE), latin)))
        assertTrue(result.durationMs in 6000L..6060L)
        // Output length minus the 10-byte header and the tag body equals the input length. The
        // whole sample was therefore copied, and it had no tag of its own to drop.
        assertEquals(input.length(), out.size - 10L - (6..9).fold(0) { acc, i -> (acc shl 7) or out[i].toInt() })
    }

    @Test
    fun wavIsEncodedToMpegFramesOfTheSameDuration() {
        val rate = 22050
        // Two seconds of a 440 Hz sine at amplitude 8000: 44100 mono samples.
        val samples = ShortArray(rate * 2) { (8000 * sin(it * 2 * Math.PI * 440 / rate)).toInt().toShort() }
        val wav = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // This builds a 44-byte header: the RIFF size of 36 plus the data bytes, and a 16-byte fmt
        // chunk. The fmt chunk holds format 1, one channel, the rate, a byte rate of rate * 2,
        // block align 2 and 16 bits. The data chunk's size follows.
        wav.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { wav.putShort(it) }
        val input = folder.newFile("in.wav").apply { writeBytes(wav.array()) }
        val progress = mutableListOf<Int>()

        val result = convert(input, progress)

        assertTrue(result.wasTranscoded)
        // The reported duration comes from the PCM: 44100 frames at 22050 Hz are exactly 2000 ms.
        assertEquals(2000L, result.durationMs)
        // The last progress callback follows the final chunk and reports 100.
        assertEquals(100, progress.last())
        // The encoded frames may differ slightly in duration from the input, so up to 100 ms of
        // difference is allowed.
        assertTrue(kotlin.math.abs(frameDurationMs(result.file.readBytes()) - 2000) < 100)
    }

    @Test(expected = IOException::class)
    fun anHtmlPageInsteadOfAudioIsRejected() {
        // Every byte at the start of the page is printable ASCII, so it sniffs as TEXT and is
        // refused.
        convert(folder.newFile("page.html").apply { writeText("<!DOCTYPE html><html>Sign in</html>") })
    }
}
