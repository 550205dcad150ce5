/*
 * Filter choices for reviewing a paper, each carrying its display label.
 */
package com.pelrefen.japanese.ui.exam

enum class PaperReviewFilter(val label: String) {
    WRONG_AND_BLANK("错的和空的"),
    WRONG_ONLY("只看错的"),
    ALL("全部"),
}
