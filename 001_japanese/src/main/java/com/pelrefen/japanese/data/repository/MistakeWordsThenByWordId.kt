/*
 * Wraps another progress comparator and breaks its ties by ascending wordId, so rows that are
 * equal on the primary key still get a fixed order.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import java.util.Comparator

class MistakeWordsThenByWordId(
    private val previous: Comparator<GuestWordProgress>,
) : Comparator<GuestWordProgress> {
    override fun compare(a: GuestWordProgress, b: GuestWordProgress): Int {
        val r = previous.compare(a, b)
        if (r != 0) return r
        return (a.wordId.compareTo(b.wordId))
    }
}
