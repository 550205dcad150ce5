/*
 * Ranks candidate words by how close their kana length is to the target word's, nearest first. For
 * a target of length 4, lengths 3 and 5 tie ahead of 7.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.entity.Word
import java.util.Comparator
import kotlin.math.abs

class ReadingDistractorOrder1(private val word: Word) : Comparator<Word> {
    override fun compare(a: Word, b: Word): Int {
        val diffA = abs(a.kana.length - word.kana.length)
        val diffB = abs(b.kana.length - word.kana.length)
        return compareValues(diffA, diffB)
    }
}
