/*
 * Click handler as a function value: tapping the current audio toggles play/pause, and tapping any
 * other starts it.
 */
package com.example.oryx.ui.screens

import com.example.oryx.model.Audio
import com.example.oryx.viewmodel.AudioViewModel

internal class AudioItemClick(
    private val isCurrent: Boolean,
    private val viewModel: AudioViewModel,
    private val audio: Audio
) : () -> Unit {
    override operator fun invoke() {
        if (isCurrent) viewModel.togglePlayPause() else viewModel.playAudio(audio)
    }
}
