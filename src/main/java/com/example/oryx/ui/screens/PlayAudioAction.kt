/*
 * Acts as a () -> Unit action for a song: if it was built with isCurrent true it toggles
 * play/pause, otherwise it plays its Audio with the album list.
 */
package com.example.oryx.ui.screens

import com.example.oryx.model.Audio
import com.example.oryx.viewmodel.AudioViewModel

internal class PlayAudioAction(private val isCurrent: Boolean, private val viewModel: AudioViewModel, private val audio: Audio, private val albumSongs: List<Audio>) : Function0<Unit> {
    override fun invoke() {
        if (isCurrent) {
            viewModel.togglePlayPause()
        } else {
            viewModel.playAudio(audio, albumSongs)
        }
    }
}
