/*
 * Pairs a word's detail with its kanji similarity type, visible only within this file.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.domain.model.WordDetail

private data class KanjiSimilarityUiItem(
    val detail: WordDetail,
    val type: KanjiSimilarityType
)
