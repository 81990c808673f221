/*
 * Reads the device's music library from MediaStore on the IO dispatcher and turns each row into an
 * Audio. Each Audio gets a content uri built from the row id and an artwork uri built from the
 * album id. The result is empty when the query yields no cursor or no rows.
 */
package com.example.oryx.repository

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.example.oryx.model.Audio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lee la biblioteca de música del dispositivo (MediaStore), fuera del hilo principal.
 */
class AudioRepository(private val context: Context) {

    /**
     * Rows come back in MediaStore's default order, since no sort order is given; use closes the
     * cursor even if mapping throws.
     */
    suspend fun getAudioData(): List<Audio> = withContext(Dispatchers.IO) {
        val audioList = mutableListOf<Audio>()
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID
        )
        // --- SOLO MÚSICA ---
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            null
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            // Column indices are looked up once, outside the loop; getColumnIndexOrThrow throws if
            // a projected column is absent.
            val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            val albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            // Every row gets an artwork uri from its album id; whether an image exists there only
            // shows when it is loaded.
            val albumArtBase = Uri.parse("content://media/external/audio/albumart")

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                // Null text columns become empty strings, so no Audio built here has a null title,
                // artist, album or path.
                audioList += Audio(
                    id = id,
                    uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                    title = cursor.getString(titleColumn) ?: "",
                    artist = cursor.getString(artistColumn) ?: "",
                    album = cursor.getString(albumColumn) ?: "",
                    duration = cursor.getLong(durationColumn),
                    path = cursor.getString(dataColumn) ?: "",
                    artworkUri = ContentUris.withAppendedId(albumArtBase, cursor.getLong(albumIdColumn))
                )
            }
        }
        audioList
    }
}
