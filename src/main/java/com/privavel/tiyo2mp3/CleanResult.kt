/*
 * Holds how many files a cleanup removed and how many bytes it freed.
 */
package com.privavel.tiyo2mp3

data class CleanResult(
    val filesRemoved: Int,
    val bytesFreed: Long
)
