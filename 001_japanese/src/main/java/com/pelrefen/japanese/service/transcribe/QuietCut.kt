/*
 * Picks a cut point at the quietest 0.1-second stretch of a range. It scans windows that overlap
 * by half and returns the centre of the one with the lowest energy.
 */
package com.pelrefen.japanese.service.transcribe

import kotlin.math.max
import kotlin.math.min

object QuietCut {
    const val WINDOW = 1600  // 0.1 秒

    /** 在 [searchFrom, to) 以半窗步长取能量最低窗的中点；窗空间不足时退化为上界（至少 1）。 */
    fun index(samples: ShortArray, searchFrom: Int, to: Int): Int {
        val end = min(to, samples.size)
        // With 1600 or fewer samples to scan it returns the upper bound, never 0, so a chunk
        // cannot be empty.
        if (end - searchFrom <= WINDOW) return max(end, 1)
        var bestStart = end
        var bestEnergy = Double.MAX_VALUE
        var start = searchFrom
        while (start + WINDOW <= end) {
            var energy = 0.0
            for (i in start until start + WINDOW) {
                val s = samples[i].toDouble()
                energy += s * s
            }
            if (energy < bestEnergy) {
                bestEnergy = energy
                bestStart = start + WINDOW / 2
            }
            start += WINDOW / 2
        }
        return bestStart
    }
}
