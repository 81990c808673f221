/*
 * Mirrors Media3 player events into AudioViewModel state. Playing, shuffle and repeat changes are
 * copied directly. Each media item transition finds the track's audio entry and its settings in
 * the active playlist, then sets the current audio, base BPM, speed and pitch.
 */
package com.example.oryx.viewmodel

import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

/**
 * Listener para sincronizar el estado del reproductor Media3 con el estado del ViewModel.
 */
class InitPlayerListener(private val viewModel: AudioViewModel) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        viewModel._isPlaying.value = isPlaying
        // The visualizer runs only while playback is active.
        viewModel.visualizer?.enabled = isPlaying
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        mediaItem?.let { item ->
            val mediaId = item.mediaId
            val playlist = viewModel._playlists.value.find { it.id == viewModel.activePlaylistId }
            val uri = item.localConfiguration?.uri
            val audio = viewModel._audioList.value.find { it.uri == uri }
            // Settings are looked up by media id first, then by the matched audio's id as a
            // string.
            val config = playlist?.songConfigs?.get(mediaId) ?: audio?.let { playlist?.songConfigs?.get(it.id.toString()) }
            val originalTitle = audio?.title ?: (uri?.let { viewModel.getMetadataForUri(it).title } ?: "Desconocido")
            val currentTitle = config?.customTitle ?: originalTitle

            viewModel._currentAudio.value = (audio ?: (uri?.let { viewModel.getMetadataForUri(it) } ?: viewModel.getMetadataForUri(Uri.EMPTY))).copy(title = currentTitle)

            // A saved BPM wins. Otherwise the BPM is extracted from the original title, not the
            // custom one.
            if (config?.savedBaseBpm != null) viewModel._baseBpm.value = config.savedBaseBpm
            else viewModel._baseBpm.value = viewModel.extractBpm(originalTitle)

            if (config != null) {
                viewModel.setPlaybackSpeed(config.speed)
                viewModel.setPlaybackPitch(config.pitch)
            } else {
                viewModel.setPlaybackSpeed(1.0f)
                viewModel.setPlaybackPitch(1.0f)
            }
        }
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        viewModel._isShuffleEnabled.value = shuffleModeEnabled
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        viewModel._repeatMode.value = repeatMode
    }
}
