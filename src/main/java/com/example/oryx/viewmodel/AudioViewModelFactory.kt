/*
 * Supplies the Android ViewModel provider with AudioViewModel instances built around one shared
 * AudioRepository, which the view model receives through its constructor.
 */
package com.example.oryx.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.example.oryx.repository.AudioRepository

/**
 * Fábrica para poder inicializar el AudioViewModel con su Repository correspondiente.
 */
class AudioViewModelFactory(
    private val repository: AudioRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts requests for any supertype of AudioViewModel, and every
        // other class throws.
        if (modelClass.isAssignableFrom(AudioViewModel::class.java)) {
            return AudioViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
