/*
 * Builds a capped, display-ready summary of a playlist from article DTOs, along with helpers that
 * keep a set of selected ids in step with the current article list. make shows only the first
 * ITEM_LIMIT articles but still reports the full count and how many were left out.
 */
package com.pelrefen.japanese.data.listen

internal data class ListenPlaylistContent(
    val seriesLabel: String,
    val items: List<Item>,
    val overflow: Int,
    val total: Int,
) {
    data class Item(
        val dateText: String?,
        val headline: String,
    )

    companion object {
        const val ITEM_LIMIT = 8
        const val HEADLINE_LIMIT = 26

        fun make(seriesLabel: String, articles: List<ShadowArticleDto>): ListenPlaylistContent {
            // Example: 11 articles give 8 items, overflow 3 and total 11, while 5 articles give
            // overflow 0 because coerceAtLeast clamps the negative difference.
            val items = articles.take(ITEM_LIMIT).map { article ->
                val raw = article.title.orEmpty()
                val parsed = ArticleTitle.parse(raw)
                // Falls back to the raw title when parsing leaves an empty headline.
                val headline = parsed.headline.ifEmpty { raw }
                Item(
                    dateText = parsed.dateText,
                    headline = ListenShareContent.truncate(headline, HEADLINE_LIMIT),
                )
            }
            // A blank or whitespace-only label is replaced by a fixed default.
            val label = seriesLabel.trim().ifEmpty { "听读" }
            return ListenPlaylistContent(
                seriesLabel = label,
                items = items,
                overflow = (articles.size - ITEM_LIMIT).coerceAtLeast(0),
                total = articles.size,
            )
        }

        fun selectedInListOrder(
            articles: List<ShadowArticleDto>,
            selectedIds: Set<Int>,
        ): List<ShadowArticleDto> = articles.filter { it.id in selectedIds }

        fun retainAvailable(selectedIds: Set<Int>, articles: List<ShadowArticleDto>): Set<Int> {
            val available = articles.mapTo(HashSet()) { it.id }
            // Drops selected ids that no longer match an article; the LinkedHashSet keeps the
            // original selection order.
            return selectedIds.filterTo(LinkedHashSet()) { it in available }
        }
    }
}
