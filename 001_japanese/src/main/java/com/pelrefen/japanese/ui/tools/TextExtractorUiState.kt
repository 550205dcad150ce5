/*
 * Holds one immutable snapshot of the text extractor screen: input, progress flags, messages,
 * classified words, trap results and word lists. The getters read classification and fall back to
 * empty lists or zero while it is null.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.domain.model.TrapHighlight
import com.pelrefen.japanese.service.ArticleClassification
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.ArticleWordItem

data class TextExtractorUiState(
    val inputText: String = "",
    val isExtracting: Boolean = false,
    val hasExtracted: Boolean = false,
    val errorMessage: String? = null,

    val classification: ArticleClassification? = null,
    val expanded: Set<ArticleWordCategory> = setOf(
        ArticleWordCategory.LONG_TERM
    ),

    val trapHits: List<ExtractedWordUi> = emptyList(),
    val trapMatches: List<TrapHighlight> = emptyList(),

    val wordLists: List<WordList> = emptyList(),
    val toastMessage: String? = null
) {

    val longTerm: List<ArticleWordItem>
        get() = classification?.longTerm.orEmpty()

    val readingHint: List<ArticleWordItem>
        get() = classification?.readingHint.orEmpty()

    val skip: List<ArticleWordItem>
        get() = classification?.skip.orEmpty()

    /**
     * Counts classification.items rather than summing the three lists; 0 while classification is
     * null.
     */
    val newWordCount: Int
        get() = classification?.items?.size ?: 0

    val trapCount: Int
        get() = trapHits.size

    /**
     * Long-term items with a null wordId are dropped, so this can be shorter than longTerm.
     */
    val longTermWordIds: List<Long>
        get() = longTerm.mapNotNull { it.wordId }
}
