/*
 * Wraps a bound reference to the view model's setCategory as a two-argument function of a key and
 * an ArticleWordCategory.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.service.ArticleWordCategory

internal class TextExtractorSetCategoryRef(
    private val viewModel: TextExtractorViewModel
) : Function2<String, ArticleWordCategory, Unit> {

    /**
     * Both arguments pass through unchanged.
     */
    override fun invoke(
        key: String,
        category: ArticleWordCategory
    ) {
        viewModel.setCategory(
            key,
            category
        )
    }
}
