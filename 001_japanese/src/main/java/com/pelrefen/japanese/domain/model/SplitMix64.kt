/*
 * Produces a repeatable stream of 64-bit values from a seed using SplitMix64.
 */
package com.pelrefen.japanese.domain.model

/**
 * 确定性 RNG（SplitMix64）。同 seed → 同序列。
 */
class SplitMix64(seed: ULong) {
    private var state: ULong = seed

    fun next(): ULong {
        // State advances by a fixed step; only the copy z is scrambled.
        state += 0x9E3779B97F4A7C15uL
        var z = state
        z = (z xor (z shr 30)) * 0xBF58476D1CE4E5B9uL
        z = (z xor (z shr 27)) * 0x94D049BB133111EBuL
        return z xor (z shr 31)
    }
}
