/*
 * Builds the test-length choices offered for a pool of words.
 */
package com.pelrefen.japanese.domain.model

/**
 * Test length presets. Presets smaller than the pool stay, plus one
 * option right at the pool size.
 */
object TestScope {
    val defaultCounts: List<Int> = listOf(20, 30, 50)

    /** The selectable question counts for a pool of [presetSize] words. */
    fun countOptions(presetSize: Int): List<Int> {
        if (presetSize <= 0) return defaultCounts
        // A pool of 35 keeps 20 and 30, drops 50 and gives [20, 30, 35]; a pool of 10 gives just
        // [10].
        return (defaultCounts.filter { it < presetSize } + presetSize)
            .distinct()
            .sorted()
    }
}
