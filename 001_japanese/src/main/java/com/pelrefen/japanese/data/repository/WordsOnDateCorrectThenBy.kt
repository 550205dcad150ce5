package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.Word
import java.util.Comparator

/**
 * Runs after another word comparator and, when that comparator ties, orders by correct count
 * ascending, so words with fewer correct answers come first.
 */
class WordsOnDateCorrectThenBy(
    private val previous: Comparator<Word>,
    private val progressByWordId: Map<Long, GuestWordProgress>,
) : Comparator<Word> {
    override fun compare(x: Word, y: Word): Int {
        val r = previous.compare(x, y)
        if (r != 0) return r
        // Missing progress counts as 0, which ranks unseen words ahead of practised ones.
        val xc = progressByWordId[x.id]?.correctCount ?: 0
        val yc = progressByWordId[y.id]?.correctCount ?: 0
        return compareValues(xc, yc)
    }
}
