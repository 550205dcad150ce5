/*
 * Orders words by their incorrect count from the progress map, highest first. A word with no entry
 * counts as 0, so it sorts after every word that has mistakes.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.Word
import java.util.Comparator

class WordsOnDateIncorrectDescending(
    private val progressByWordId: Map<Long, GuestWordProgress>,
) : Comparator<Word> {
    override fun compare(x: Word, y: Word): Int {
        val xi = progressByWordId[x.id]?.incorrectCount ?: 0
        val yi = progressByWordId[y.id]?.incorrectCount ?: 0
        return compareValues(yi, xi)
    }
}
