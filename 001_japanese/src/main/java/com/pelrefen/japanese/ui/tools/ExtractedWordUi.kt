/*
 * Pairs a Word with its mastered flag for showing extraction results.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.data.db.entity.Word

data class ExtractedWordUi(
    val word: Word,
    val isMastered: Boolean = false,
) {
    /**
     * False when chineseTrap is null, empty or only whitespace.
     */
    val hasTrap: Boolean get() = !word.chineseTrap.isNullOrBlank()
}
