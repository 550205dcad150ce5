/*
 * Bundles a word and its meaning with a float ease factor and an integer error count.
 */
package com.pelrefen.japanese.ui.stats

internal data class HardWord(val word: String, val meaning: String, val easeFactor: Float, val errorCount: Int)
