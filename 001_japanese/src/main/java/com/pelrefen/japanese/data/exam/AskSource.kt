/*
 * Declares the suspend operations of the ask feature, which AskRepository implements by calling
 * the API.
 */
package com.pelrefen.japanese.data.exam

/** 「问一问」数据源接口. */
interface AskSource {
    suspend fun status(): AskStatus
    suspend fun submit(text: String, images: List<String>): AskAnswer
    suspend fun history(page: Int): AskHistoryPage
    suspend fun delete(conversationId: String)
}
