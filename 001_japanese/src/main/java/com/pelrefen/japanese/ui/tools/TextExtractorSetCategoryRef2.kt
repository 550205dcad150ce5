/*
 * Exposes the view model's setCategory as a bound Function2 taking a string key and an
 * ArticleWordCategory.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.service.ArticleWordCategory

internal class TextExtractorSetCategoryRef2(
    private val viewModel: TextExtractorViewModel
) : Function2<String, ArticleWordCategory, Unit> {

    /**
     * Forwards key and category as they are to the view model given at construction.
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
