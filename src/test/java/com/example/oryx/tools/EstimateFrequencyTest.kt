/*
 * Checks estimateFrequency on 4096 samples at 44100 Hz. Pure tones must read within 0.2%, a mix
 * with a louder second harmonic must still give 110 Hz, and silence must give 0.
 */
package com.example.oryx.tools

import com.example.oryx.ui.components.estimateFrequency
import org.junit.Assert.assertEquals
import org.junit.Test

class EstimateFrequencyTest {
    @Test
    fun findsFundamentalOrZero() {
        for (hz in listOf(65.0, 82.41, 196.0, 440.0, 987.77))
            // The tolerance scales with pitch, so 440 Hz may miss by 0.88 Hz.
            assertEquals(hz, estimateFrequency(ShortArray(4096) { tone(hz, it) }, 44100), hz * 0.002)
        // 2.º armónico dominante
        val string = ShortArray(4096) { (tone(110.0, it) * 0.5 + tone(220.0, it)).toInt().toShort() }
        assertEquals(110.0, estimateFrequency(string, 44100), 0.3)
        assertEquals(0.0, estimateFrequency(ShortArray(4096), 44100), 0.0)
    }
}
