/*
 * One page of writing submission items plus total, pages and page, all nullable.
 */
package com.pelrefen.japanese.data.exam

data class WritingHistoryPage(
    val items: List<WritingSubmission>? = null,
    val total: Int? = null,
    val pages: Int? = null,
    val page: Int? = null
)
