package com.privavel.tiyo2mp3

/** Qayta ishlangan container turi. */
enum class ContainerType { MP3, MP4, WEBM, OGG, RIFF, FLAC, TEXT, UNKNOWN }
