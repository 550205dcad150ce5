/*
 * Holds a bound reference to setCategory on the given view model and exposes it as a function of a
 * key and a category.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.service.ArticleWordCategory

internal class TextExtractorSetCategoryRef3(
    private val viewModel: TextExtractorViewModel
) : Function2<String, ArticleWordCategory, Unit> {

    /**
     * Calls setCategory on the bound view model with both values.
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
