/*
 * Exposes the view model's setCategory as a bound Function2 taking a string key and an
 * ArticleWordCategory.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.service.ArticleWordCategory
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TextExtractorSetCategoryRef2(
    viewModel: Any
) : FunctionReferenceImpl(
    2,
    viewModel,
    TextExtractorViewModel::class.java,
    "setCategory",
    "setCategory(Ljava/lang/String;Lcom/pelrefen/japanese/service/ArticleWordCategory;)V",
    0
),
    Function2<String, ArticleWordCategory, Unit> {

    /**
     * Casts the receiver given at construction to TextExtractorViewModel, throwing if it is
     * another type, then forwards key and category as they are.
     */
    override fun invoke(
        key: String,
        category: ArticleWordCategory
    ) {
        (receiver as TextExtractorViewModel).setCategory(
            key,
            category
        )
    }
}
