/*
 * Wraps a bound reference to the view model's setCategory as a two-argument function of a key and
 * an ArticleWordCategory.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.service.ArticleWordCategory
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TextExtractorSetCategoryRef(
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
     * The receiver is typed Any, so a receiver that is not a TextExtractorViewModel makes this
     * cast throw; both arguments pass through unchanged.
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
