/*
 * Groups an output file with a Long duration in milliseconds and a flag telling whether it was
 * transcoded.
 */
package com.privavel.tiyo2mp3

import java.io.File

data class Mp3Result(
    val file: File,
    val durationMs: Long,
    val wasTranscoded: Boolean
)
