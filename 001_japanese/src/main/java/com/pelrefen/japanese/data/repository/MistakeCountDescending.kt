/*
 * Orders progress rows with the most mistakes first by comparing b's incorrect count before a's,
 * and ties return zero.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import java.util.Comparator

class MistakeCountDescending : Comparator<GuestWordProgress> {
    override fun compare(a: GuestWordProgress, b: GuestWordProgress): Int =
        compareValues(b.incorrectCount, a.incorrectCount)
}
