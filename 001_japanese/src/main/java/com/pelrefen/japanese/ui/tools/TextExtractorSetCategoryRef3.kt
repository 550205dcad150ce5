/*
 * Holds a bound reference to setCategory on the given view model and exposes it as a function of a
 * key and a category.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.service.ArticleWordCategory
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TextExtractorSetCategoryRef3(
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
     * The arity 2 passed to FunctionReferenceImpl matches this two-argument invoke, which casts
     * the receiver and calls setCategory with both values.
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
