package com.pelrefen.japanese.data.api

/** 同步项：单词在词表中的关联 */
data class WordListItemSync(
    val list_uuid: String,
    val word_id: Long,
    val added_at: String?,
    val updated_at: String?,
    val deleted_at: String?
)
