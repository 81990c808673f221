/*
 * Runs a microphone pitch loop inside a coroutine. Each pass reads a block of 16-bit mono audio,
 * skips quiet blocks, estimates the frequency and writes the note name, cents offset and an
 * in-tune flag into Compose states. With a target note set, cents are measured against targetFreq;
 * otherwise the nearest note is found from A4 = 440 Hz. The loop runs until the scope is
 * cancelled, and the recorder is released in finally.
 */
package com.example.oryx.ui.components

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

internal suspend fun CoroutineScope.runTuner(
    detectedFrequency: MutableFloatState,
    targetNote: MutableState<String?>,
    noteName: MutableState<String>,
    targetFreq: MutableDoubleState,
    centsOff: MutableFloatState,
    isAfinado: MutableState<Boolean>
) {
    val sampleRate = 44100
    // The recorder buffer is bufferSize * 2 bytes, so it holds exactly one 4096-sample block of
    // 16-bit audio, about 93 ms at 44100 Hz.
    val bufferSize = 4096
    @Suppress("MissingPermission")
    val audioRecord = AudioRecord(
        MediaRecorder.AudioSource.MIC,
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferSize * 2
    )

    val buffer = ShortArray(bufferSize)

    val noteNames = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

    try {
        audioRecord.startRecording()
        while (isActive) {
            val readResult = audioRecord.read(buffer, 0, bufferSize)
            if (readResult > 0) {
                // This is the RMS amplitude of the block in raw sample units; at 100 or below the
                // block counts as silence.
                val rms = Math.sqrt(buffer.map { it.toDouble().pow(2.0) }.average())
                if (rms > 100.0) {
                    val freq = estimateFrequency(buffer, sampleRate)
                    if (freq > 20.0 && freq in 25.0..2000.0) {
                        detectedFrequency.floatValue = freq.toFloat()

                        if (targetNote.value != null) {
                            noteName.value = targetNote.value!!.filter { it.isLetter() }.uppercase()
                            // For example, 445 Hz against a 440 Hz target gives 1200 *
                            // log2(1.0114) ≈ 19.6 cents sharp, and any result is clamped to ±50.
                            val cents = 1200 * log2(freq / targetFreq.doubleValue)
                            centsOff.floatValue = cents.toFloat().coerceIn(-50f, 50f)
                        } else {
                            // For example, 450 Hz gives 12 * log2(450/440) + 69 ≈ 69.39. That
                            // rounds to 69, so the index is 69 % 12 = 9, which is "A", and the
                            // offset is ≈ 39 cents sharp.
                            val midiNum = 12 * log2(freq / 440.0) + 69
                            val roundedMidi = midiNum.roundToInt()
                            noteName.value = noteNames[roundedMidi % 12]
                            centsOff.floatValue = ((midiNum - roundedMidi) * 100).toFloat().coerceIn(-50f, 50f)
                        }
                        // A note counts as in tune within 5 cents, checked after clamping.
                        isAfinado.value = abs(centsOff.floatValue) < 5f
                    } else {
                        isAfinado.value = false
                    }
                } else {
                    isAfinado.value = false
                    // In silence the shown offset decays toward zero, losing 20% on each pass.
                    centsOff.floatValue = centsOff.floatValue * 0.8f
                }
            }
            delay(50L)
        }
    } finally {
        // Cancellation throws out of delay(), so the recorder is released here, also when it never
        // initialised and could not start (stop() would throw then)
        if (audioRecord.state == AudioRecord.STATE_INITIALIZED) audioRecord.stop()
        audioRecord.release()
    }
}
