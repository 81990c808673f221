/*
 * Wraps a SoundPool as a dispose result, so the pool is released when the effect leaves.
 */
package com.example.oryx.ui.components

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

class DrumMachineDialogSoundPoolEffect(val soundPool: SoundPool): DisposableEffectResult {
    override fun dispose() {
        soundPool.release()
    }
}
