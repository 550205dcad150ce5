/*
 * Uses the same ordering as ReadingDistractorOrder1: candidates whose kana length differs least
 * from the given word come first. Lengths 2 and 6 tie against a target of 4.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.entity.Word
import java.util.Comparator
import kotlin.math.abs

class ReadingDistractorOrder2(private val word: Word) : Comparator<Word> {
    override fun compare(a: Word, b: Word): Int {
        val diffA = abs(a.kana.length - word.kana.length)
        val diffB = abs(b.kana.length - word.kana.length)
        return compareValues(diffA, diffB)
    }
}
