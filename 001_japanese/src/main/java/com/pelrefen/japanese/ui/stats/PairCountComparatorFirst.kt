/*
 * Ranks count pairs, ignoring the first component, so equal counts compare as zero.
 */
package com.pelrefen.japanese.ui.stats

import kotlin.Pair

/** 件数（second）の降順に並べる。 */
class PairCountComparatorFirst<T> : Comparator<Pair<T, Int>> {
    /**
     * Swapping b and a reverses order: counts 3 versus 5 return positive, so 5 sorts first.
     */
    override fun compare(
        a: Pair<T, Int>,
        b: Pair<T, Int>,
    ): Int = compareValues(b.second, a.second)
}
