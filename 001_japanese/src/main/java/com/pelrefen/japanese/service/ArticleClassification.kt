/*
 * Holds an article's tokens and per-word items, plus content and known token counts, and derives
 * coverage, per-category lists and a review-time estimate from them. Each derived value is
 * recomputed on every access. withCategory returns a changed copy and leaves this one as it is.
 */
package com.pelrefen.japanese.service

import kotlin.math.ceil

data class ArticleClassification(
    val text: String,
    val tokens: List<ReadingToken>,
    val items: List<ArticleWordItem>,
    val contentTokenCount: Int,
    val knownTokenCount: Int
) {
    /**
     * Zero content tokens give 0.0 rather than a division by zero.
     */
    val coverage: Double
        get() = if (contentTokenCount == 0) 0.0
        else knownTokenCount.toDouble() / contentTokenCount

    /**
     * Truncates rather than rounds, so 0.996 shows as 99.
     */
    val coveragePercent: Int
        get() = (coverage * 100).toInt()

    val longTerm: List<ArticleWordItem>
        get() = items.filter { it.category == ArticleWordCategory.LONG_TERM }

    val readingHint: List<ArticleWordItem>
        get() = items.filter { it.category == ArticleWordCategory.READING_HINT }

    val skip: List<ArticleWordItem>
        get() = items.filter { it.category == ArticleWordCategory.SKIP }

    fun byCategory(category: ArticleWordCategory): List<ArticleWordItem> {
        return items.filter { it.category == category }
    }

    val estimatedMinutes: Int
        get() = estimatedMinutes(longTerm.size)

    fun item(key: String?): ArticleWordItem? {
        val target = key ?: return null
        return items.firstOrNull { it.key == target }
    }

    /**
     * Only items whose key matches are changed; an unknown key gives an equal copy.
     */
    fun withCategory(key: String, category: ArticleWordCategory): ArticleClassification {
        return copy(
            items = items.map {
                if (it.key == key) it.copy(category = category) else it
            }
        )
    }

    companion object {
        const val SECONDS_PER_LONG_TERM_WORD = 30

        fun estimatedMinutes(count: Int): Int {
            if (count <= 0) return 0
            // Each word counts as 30 seconds, rounded up to whole minutes: 3 words give 90
            // seconds, or 1.5 minutes, which becomes 2.
            return ceil(count * SECONDS_PER_LONG_TERM_WORD / 60.0)
                .toInt()
                .coerceAtLeast(1)
        }
    }
}
