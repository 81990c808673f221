package com.example.oryx.ui.components

/**
 * Estimates the fundamental frequency of [buffer] in Hz by normalized autocorrelation over the
 * guitar range (about 60..1000 Hz), refined by parabolic interpolation around the chosen lag.
 * Returns 0.0 when the buffer holds no periodic signal (silence or noise).
 */
internal fun estimateFrequency(buffer: ShortArray, sampleRate: Int): Double {
    val minLag = sampleRate / 1000
    val maxLag = minOf(sampleRate / 60, buffer.size / 2)
    if (minLag < 2 || maxLag <= minLag) return 0.0

    // --- AUTOCORRELACIÓN NORMALIZADA (1 = periodo perfecto) ---
    val nsdf = DoubleArray(maxLag + 2)
    for (lag in minLag - 1..maxLag + 1) {
        var acf = 0.0
        var energy = 0.0
        for (i in 0 until buffer.size - lag) {
            val a = buffer[i].toDouble()
            val b = buffer[i + lag].toDouble()
            acf += a * b
            energy += a * a + b * b
        }
        nsdf[lag] = if (energy > 0.0) 2.0 * acf / energy else 0.0
    }

    // --- PICOS: el primero cercano al máximo evita saltar a una octava inferior ---
    val peaks = (minLag..maxLag).filter { nsdf[it] > nsdf[it - 1] && nsdf[it] >= nsdf[it + 1] }
    val best = peaks.maxOfOrNull { nsdf[it] } ?: return 0.0
    if (best < 0.5) return 0.0
    val lag = peaks.first { nsdf[it] >= 0.9 * best }

    // --- INTERPOLACIÓN PARABÓLICA ---
    val y0 = nsdf[lag - 1]
    val y1 = nsdf[lag]
    val y2 = nsdf[lag + 1]
    val curve = y0 - 2 * y1 + y2
    val shift = if (curve != 0.0) (y0 - y2) / (2 * curve) else 0.0
    return sampleRate / (lag + shift)
}
