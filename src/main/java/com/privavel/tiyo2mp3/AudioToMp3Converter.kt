/*
 * Produces a tagged MP3 from a downloaded file, choosing the path by sniffing its first bytes. A
 * file already in MP3 form is copied behind a freshly built ID3v2.3 tag, with any existing ID3v2
 * tag skipped, and its duration is counted from the frame headers. RIFF files are read directly as
 * 16-bit PCM, and the other recognised containers are decoded by the device's MediaCodec. Either
 * kind of PCM is then encoded by a jump3r LAME instance at a constant bitrate behind the same tag.
 * Text and unrecognised data are refused with an IOException before the output file is opened.
 */
package com.privavel.tiyo2mp3

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.LameGlobalFlags
import de.sciss.jump3r.mp3.MPEGMode
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Turns whatever the stream download produced into a tagged MP3: an MP3 is copied behind a new
 * ID3v2 tag, any other audio container is decoded to 16-bit PCM and encoded with jump3r.
 */
object AudioToMp3Converter {

    /**
     * Constant bitrate for every transcoded file; the copy path keeps the source's own bitrate.
     */
    private const val BITRATE_KBPS = 192
    /**
     * Frames, each holding one sample per channel, handed to the encoder per call. This also sizes
     * the left, right and output buffers.
     */
    private const val ENCODE_CHUNK_FRAMES = 8192
    /**
     * A 10 ms wait for each MediaCodec dequeue; after a timeout the decode loop simply makes
     * another pass.
     */
    private const val CODEC_TIMEOUT_US = 10_000L

    /** Interleaved 16-bit samples. */
    private class Pcm(val samples: ShortArray, val channels: Int, val sampleRate: Int)

    /** One MPEG audio layer III frame header. */
    private class FrameHeader(val length: Int, val samples: Int, val sampleRate: Int)

    /**
     * Returns the output file with its duration in milliseconds and whether it was re-encoded.
     * onProgress receives percentages only on the transcoding path; the copy path never calls it.
     * Any existing content of outputMp3File is overwritten.
     */
    fun ensureValidMp3(
        inputFile: File,
        outputMp3File: File,
        title: String,
        artist: String,
        album: String,
        onProgress: (Int) -> Unit = {},
    ): Mp3Result {
        // The tag is built once and written first on both paths.
        val tag = id3v2Tag(title, artist, album)
        return when (val type = sniff(inputFile)) {
            ContainerType.MP3 -> {
                // This is where the audio frames begin: 0 without a tag, otherwise the full tag
                // length. The old tag is therefore dropped and only the new one remains.
                val audioStart = existingTagSize(inputFile)
                outputMp3File.outputStream().buffered().use { out ->
                    out.write(tag)
                    inputFile.inputStream().use { input ->
                        input.skip(audioStart)
                        input.copyTo(out)
                    }
                }
                // The duration is read from the input, starting past its tag; the output holds the
                // same frames.
                Mp3Result(outputMp3File, mp3DurationMs(inputFile, audioStart), wasTranscoded = false)
            }
            // An HTML error page or a JSON answer instead of audio.
            ContainerType.TEXT, ContainerType.UNKNOWN -> throw IOException("Downloaded data is not audio ($type)")
            else -> {
                // RIFF files are parsed here directly, while MP4, WEBM, OGG and FLAC go through
                // the platform decoder.
                val pcm = if (type == ContainerType.RIFF) readWav(inputFile) else decodeWithMediaCodec(inputFile)
                // encodeMp3 first rejects a zero sample rate or channel count, so the divisions
                // below cannot hit zero.
                encodeMp3(pcm, outputMp3File, tag, onProgress)
                // Frames per channel: 88200 interleaved stereo samples are 44100 frames, which at
                // 44100 Hz give 1000 ms.
                val frames = pcm.samples.size / pcm.channels
                Mp3Result(outputMp3File, frames * 1000L / pcm.sampleRate, wasTranscoded = true)
            }
        }
    }

    /**
     * Classifies a file by at most its first 16 bytes. The order of checks matters: an ID3 marker
     * or a layer III frame header wins first, then the container signatures, and only then the
     * text test.
     */
    private fun sniff(file: File): ContainerType {
        val head = ByteArray(16)
        // read returns -1 for an empty file, which the n < 4 check treats as unknown.
        val n = file.inputStream().use { it.read(head) }
        if (n < 4) return ContainerType.UNKNOWN
        // Compares only bytes actually read, so a short file never matches on the zeros left in
        // head.
        fun ascii(from: Int, text: String) = n >= from + text.length &&
            text.indices.all { head[from + it] == text[it].code.toByte() }
        // Bytes are signed, so any byte of 0x80 or above is negative and fails the text test. Only
        // printable ASCII plus tab, CR and LF make a file TEXT.
        return when {
            // head is always 16 bytes long, so frameHeader has its four bytes, and n >= 4 makes
            // them real data.
            ascii(0, "ID3") || frameHeader(head, 0) != null -> ContainerType.MP3
            ascii(4, "ftyp") -> ContainerType.MP4
            head[0] == 0x1A.toByte() && head[1] == 0x45.toByte() && head[2] == 0xDF.toByte() && head[3] == 0xA3.toByte() -> ContainerType.WEBM
            ascii(0, "OggS") -> ContainerType.OGG
            ascii(0, "RIFF") -> ContainerType.RIFF
            ascii(0, "fLaC") -> ContainerType.FLAC
            (0 until n).all { head[it] >= 0x20 || head[it].toInt().toChar() in "\t\r\n" } -> ContainerType.TEXT
            else -> ContainerType.UNKNOWN
        }
    }

    /**
     * Parses the header at [offset]; null when no layer III frame starts there.
     */
    private fun frameHeader(b: ByteArray, offset: Int): FrameHeader? {
        // The header needs four bytes from offset; the buffer may be longer.
        if (offset + 4 > b.size) return null
        val b1 = b[offset + 1].toInt() and 0xFF
        val b2 = b[offset + 2].toInt() and 0xFF
        // The frame sync is eleven set bits: all of the first byte and the top three bits of the
        // second.
        if ((b[offset].toInt() and 0xFF) != 0xFF || (b1 and 0xE0) != 0xE0) return null
        val version = (b1 shr 3) and 3 // 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5
        val layer = (b1 shr 1) and 3 // 1 = layer III
        val bitrateIndex = b2 shr 4
        val rateIndex = (b2 shr 2) and 3
        // Version 1 is reserved, and bitrate index 0 or 15 and rate index 3 have no usable table
        // entry, so each of these is refused.
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return null
        val mpeg1 = version == 3
        val kbps = if (mpeg1) {
            intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)[bitrateIndex]
        } else {
            intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)[bitrateIndex]
        }
        // MPEG 2 halves and MPEG 2.5 quarters the MPEG 1 rate, so index 0 gives 44100, 22050 or
        // 11025 Hz.
        val sampleRate = intArrayOf(44100, 48000, 32000)[rateIndex] shr (if (mpeg1) 0 else if (version == 2) 1 else 2)
        val samples = if (mpeg1) 1152 else 576
        val padding = (b2 shr 1) and 1
        // Frame length in bytes: MPEG 1 at 128 kbps and 44100 Hz without padding gives 1152 / 8 *
        // 128 * 1000 / 44100 = 417, or 418 with the padding byte.
        return FrameHeader(samples / 8 * kbps * 1000 / sampleRate + padding, samples, sampleRate)
    }

    /** The size of an ID3v2 tag at the start of the file, 0 when there is none. */
    private fun existingTagSize(file: File): Long {
        val h = ByteArray(10)
        // Fewer than 10 bytes, or no ID3 marker, means the audio starts at byte 0.
        if (file.inputStream().use { it.read(h) } < 10 || String(h, 0, 3, Charsets.ISO_8859_1) != "ID3") return 0L
        // The tag size is stored as four 7-bit bytes. For example, 00 00 02 01 gives 2 * 128 + 1 =
        // 257, so the audio starts at 10 + 257 = 267.
        val size = (0 until 4).fold(0L) { acc, i -> (acc shl 7) or (h[6 + i].toLong() and 0x7F) }
        // Flag bit 0x10 marks a 10-byte footer after the tag body.
        val footer = if ((h[5].toInt() and 0x10) != 0) 10 else 0
        return 10 + size + footer
    }

    /** Walks the frames from [start] to the first byte that is not a frame (e.g. an ID3v1 tag). */
    private fun mp3DurationMs(file: File, start: Long): Long {
        var samples = 0L
        var sampleRate = 0
        val header = ByteArray(4)
        RandomAccessFile(file, "r").use { raf ->
            var pos = start
            // Each pass reads one 4-byte header and jumps by that frame's length. The walk ends at
            // the file end or at the first header that does not parse.
            while (pos + 4 <= raf.length()) {
                raf.seek(pos)
                raf.readFully(header)
                val frame = frameHeader(header, 0) ?: break
                samples += frame.samples
                // The rate of the last parsed frame is used for the whole file.
                sampleRate = frame.sampleRate
                pos += frame.length
            }
        }
        // For example, 100 frames of 1152 samples at 44100 Hz give 115200 * 1000 / 44100 = 2612
        // ms. A file with no frame at all gives 0.
        return if (sampleRate > 0) samples * 1000L / sampleRate else 0L
    }

    /** ID3v2.3 with UTF-16 title (TIT2), artist (TPE1) and album (TALB) frames. */
    private fun id3v2Tag(title: String, artist: String, album: String): ByteArray {
        val frames = ByteArrayOutputStream()
        for ((id, value) in listOf("TIT2" to title, "TPE1" to artist, "TALB" to album)) {
            // Encoding byte 1 means UTF-16 with a byte order mark; Java's UTF-16 encoder writes
            // the mark followed by big-endian text.
            val text = byteArrayOf(1) + value.toByteArray(Charsets.UTF_16)
            frames.write(id.toByteArray(Charsets.ISO_8859_1))
            // ID3v2.3 frame sizes are plain 32-bit big-endian, which ByteBuffer writes by default.
            // This differs from the 7-bit header size below.
            frames.write(ByteBuffer.allocate(4).putInt(text.size).array())
            // Two zero flag bytes per frame.
            frames.write(byteArrayOf(0, 0))
            frames.write(text)
        }
        val size = frames.size()
        // The header is ID3, version 3, revision 0, no flags, then the size of all frames as four
        // 7-bit bytes. For example, 300 bytes become 0, 0, 2, 44.
        val header = byteArrayOf(
            'I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 3, 0, 0,
            (size shr 21 and 0x7F).toByte(), (size shr 14 and 0x7F).toByte(),
            (size shr 7 and 0x7F).toByte(), (size and 0x7F).toByte(),
        )
        return header + frames.toByteArray()
    }

    /** 16-bit PCM from a RIFF/WAVE file. */
    private fun readWav(file: File): Pcm {
        // The whole file is read into memory and interpreted little-endian, as RIFF stores it.
        val data = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 0
        var sampleRate = 0
        // Chunks start after the 12-byte RIFF header, which holds the RIFF id, its size and the
        // WAVE form.
        var pos = 12
        while (pos + 8 <= data.limit()) {
            val id = String(data.array(), pos, 4, Charsets.ISO_8859_1)
            val size = data.getInt(pos + 4)
            if (id == "fmt ") {
                // Offsets within the fmt chunk are the format tag at +8, channels at +10, sample
                // rate at +12 and bits per sample at +22. Only format 1 with 16 bits is accepted.
                val format = data.getShort(pos + 8).toInt()
                channels = data.getShort(pos + 10).toInt()
                sampleRate = data.getInt(pos + 12)
                val bits = data.getShort(pos + 22).toInt()
                if (format != 1 || bits != 16) throw IOException("Unsupported WAV: format $format, $bits bits")
            } else if (id == "data" && channels > 0) {
                // A data chunk counts only after fmt has set channels. Its length is cut to the
                // bytes the file really has, and an odd byte is dropped by the division.
                val length = minOf(size, data.limit() - pos - 8)
                val samples = ShortArray(length / 2)
                data.position(pos + 8)
                // slice() starts at the current position with the default big-endian order, so the
                // order is set again.
                data.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
                return Pcm(samples, channels, sampleRate)
            }
            // A chunk of odd size is followed by one pad byte, so a 9-byte chunk advances 8 + 9 +
            // 1 = 18.
            pos += 8 + size + (size and 1)
        }
        // Reached when no data chunk follows a fmt chunk.
        throw IOException("WAV without PCM data")
    }

    /** Decodes the first audio track with the device's codecs to 16-bit PCM. */
    private fun decodeWithMediaCodec(file: File): Pcm {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            // The first track whose MIME type starts with audio/ is used, and video tracks are
            // passed over.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("No audio track in ${file.name}")
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            // These are starting values from the container; the decoder's output format may
            // replace them below.
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)

            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            val pcm = ByteArrayOutputStream()
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                // Each pass feeds at most one input buffer and takes at most one output buffer, so
                // draining goes on while input is still being fed. Input stops once the
                // end-of-stream buffer is queued, and output ends at the buffer that carries the
                // end-of-stream flag.
                while (!outputDone) {
                    if (!inputDone) {
                        val index = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                        if (index >= 0) {
                            // A negative size means the extractor has no more samples.
                            val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                            if (size < 0) {
                                // An empty buffer flagged end-of-stream tells the decoder to emit
                                // what it still holds.
                                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    // Any other negative result, such as a timeout, just leads to the next pass.
                    val index = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The decoded channel count and rate can differ from the container's
                        // values, and the PCM is labelled with these.
                        channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        sampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    } else if (index >= 0) {
                        // The bytes are copied out before the buffer is handed back to the codec.
                        val chunk = ByteArray(info.size)
                        codec.getOutputBuffer(index)!!.apply { position(info.offset) }.get(chunk)
                        pcm.write(chunk)
                        codec.releaseOutputBuffer(index, false)
                        outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    }
                }
                codec.stop()
            } finally {
                // The codec is released in the inner block and the extractor in the outer one, so
                // both are freed even when decoding throws.
                codec.release()
            }
            // The collected bytes are read as little-endian 16-bit samples, and an odd trailing
            // byte is dropped.
            val samples = ShortArray(pcm.size() / 2)
            ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
            return Pcm(samples, channels, sampleRate)
        } finally {
            extractor.release()
        }
    }

    /** Encodes at a constant [BITRATE_KBPS]; more than two channels keep the first two. */
    private fun encodeMp3(pcm: Pcm, output: File, tag: ByteArray, onProgress: (Int) -> Unit) {
        // Checked before the encoder is set up; a zero rate would also break the duration division
        // in ensureValidMp3.
        if (pcm.channels < 1 || pcm.sampleRate <= 0) throw IOException("Invalid PCM format")
        val lame = newLame()
        val flags: LameGlobalFlags = lame.lame_init()
        // The encoder gets at most two channels, and the loop below reads only the first two
        // samples of each frame.
        flags.num_channels = minOf(pcm.channels, 2)
        flags.in_samplerate = pcm.sampleRate
        flags.mode = if (pcm.channels == 1) MPEGMode.MONO else MPEGMode.JOINT_STEREO
        flags.brate = BITRATE_KBPS
        // jump3r writes no tag or VBR header of its own, so the file is exactly the given tag
        // followed by audio frames.
        flags.write_id3tag_automatic = false
        flags.bWriteVbrTag = false
        // A negative result means jump3r refused the parameters.
        if (lame.lame_init_params(flags) < 0) throw IOException("MP3 encoder rejected ${pcm.sampleRate} Hz")

        val frames = pcm.samples.size / pcm.channels
        val left = IntArray(ENCODE_CHUNK_FRAMES)
        val right = IntArray(ENCODE_CHUNK_FRAMES)
        // Sized at a quarter more than the chunk plus 7200 bytes, so 8192 frames give 17440 bytes.
        val mp3 = ByteArray(ENCODE_CHUNK_FRAMES * 5 / 4 + 7200)
        try {
            output.outputStream().buffered().use { out ->
                out.write(tag)
                var done = 0
                while (done < frames) {
                    // The last chunk may be short: 20000 frames give chunks of 8192, 8192 and
                    // 3616.
                    val count = minOf(ENCODE_CHUNK_FRAMES, frames - done)
                    for (i in 0 until count) {
                        // This is the index of the frame's first sample among the interleaved
                        // ones; in stereo, frame 3 starts at sample 6.
                        val first = (done + i) * pcm.channels
                        // jump3r takes full-scale 32-bit samples.
                        left[i] = pcm.samples[first].toInt() shl 16
                        // Mono input repeats the left samples so both arrays are filled.
                        right[i] = if (pcm.channels > 1) pcm.samples[first + 1].toInt() shl 16 else left[i]
                    }
                    // Returns how many bytes it put into mp3; a negative result is an error code.
                    val bytes = lame.lame_encode_buffer_int(flags, left, right, count, mp3, 0, mp3.size)
                    if (bytes < 0) throw IOException("MP3 encoding failed ($bytes)")
                    out.write(mp3, 0, bytes)
                    done += count
                    // Long arithmetic keeps done * 100 from overflowing. After the first chunk of
                    // 44100 frames the callback reports 18, and the last chunk always reports 100.
                    // With zero frames the loop never runs and no progress is reported.
                    onProgress((done * 100L / frames).toInt())
                }
                // Flushing writes the audio still held inside the encoder, so it comes after the
                // last chunk and before the stream closes.
                out.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.size))
            }
        } finally {
            // Runs after the stream is closed, and also when encoding throws.
            lame.lame_close(flags)
        }
    }

    /** jump3r's encoder modules, joined the way its encoder needs them. */
    private fun newLame(): Lame {
        val lame = Lame()
        val gain = GainAnalysis()
        val bitStream = BitStream()
        val presets = Presets()
        val quantizePvt = QuantizePVT()
        val quantize = Quantize()
        val vbrTag = VBRTag()
        val version = Version()
        val id3 = ID3Tag()
        val reservoir = Reservoir()
        val takehiro = Takehiro()
        val mpg = MPGLib()
        val intf = Interface()
        val common = Common()
        // Each module is handed the others it calls. The whole graph must be joined before
        // lame_init in encodeMp3, and only the Lame object is returned.
        lame.setModules(gain, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3, mpg)
        bitStream.setModules(gain, mpg, version, vbrTag)
        id3.setModules(bitStream, version)
        presets.setModules(lame)
        quantize.setModules(bitStream, reservoir, quantizePvt, takehiro)
        quantizePvt.setModules(takehiro, reservoir, lame.enc.psy)
        reservoir.setModules(bitStream)
        takehiro.setModules(quantizePvt)
        vbrTag.setModules(lame, bitStream, version)
        mpg.setModules(intf, common)
        intf.setModules(vbrTag, common)
        return lame
    }
}
