package com.example.oryx.model

import android.net.Uri

/** One song of the device's music library (or an external uri, with id 0). */
data class Audio(
    val id: Long,
    val uri: Uri,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val path: String,
    val isFavorite: Boolean = false,
    val artworkUri: Uri? = null
)
