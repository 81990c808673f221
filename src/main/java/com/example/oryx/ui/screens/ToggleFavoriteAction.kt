/*
 * Acts as a () -> Unit action that calls toggleFavorite on the view model for its captured Audio.
 */
package com.example.oryx.ui.screens

import com.example.oryx.model.Audio
import com.example.oryx.viewmodel.AudioViewModel

internal class ToggleFavoriteAction(private val viewModel: AudioViewModel, private val audio: Audio) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleFavorite(audio)
    }
}
