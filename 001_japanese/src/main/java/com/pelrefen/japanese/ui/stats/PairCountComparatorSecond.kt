/*
 * Ranks count pairs, ignoring the first component, so equal counts compare as zero.
 */
package com.pelrefen.japanese.ui.stats

import kotlin.Pair

/** 件数（second）の降順に並べる。 */
class PairCountComparatorSecond<T> : Comparator<Pair<T, Int>> {
    /**
     * Swapping b and a reverses order: counts 2 versus 7 return positive, putting 7 ahead.
     */
    override fun compare(
        a: Pair<T, Int>,
        b: Pair<T, Int>,
    ): Int = compareValues(b.second, a.second)
}
