/*
 * Holds one page of AskAnswer records with its page number, both nullable.
 */
package com.pelrefen.japanese.data.exam

data class AskHistoryPage(
    val items: List<AskAnswer>? = null,
    val page: Int? = null,
)
