/*
 * Orders level due counts highest first by swapping the operands, and equal counts compare as
 * zero.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.domain.model.LevelDueCount
import java.util.Comparator

class LevelDueCountDescending : Comparator<LevelDueCount> {
    override fun compare(a: LevelDueCount, b: LevelDueCount): Int = compareValues(b.count, a.count)
}
