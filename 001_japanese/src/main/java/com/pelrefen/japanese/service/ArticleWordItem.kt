/*
 * Describes one distinct word in an article: its forms, occurrence count, optional stored Word,
 * text ranges, and its current and default category.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.Word

data class ArticleWordItem(
    val key: String,
    val surface: String,
    val lemma: String,
    val reading: String?,
    val occurrences: Int,
    val word: Word?,
    val category: ArticleWordCategory,
    val defaultCategory: ArticleWordCategory,
    val isProperNoun: Boolean,
    val frequencyRank: Int?,
    val ranges: List<IntRange>
) {
    val wordId: Long?
        get() = word?.id

    /**
     * Becomes true when withCategory moves the item away from its default, and false again if it
     * is set back.
     */
    val isUserOverridden: Boolean
        get() = category != defaultCategory
}
