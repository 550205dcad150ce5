package com.pelrefen.japanese.data.api

/** 同步项：单词表 */
data class WordListSync(
    val uuid: String,
    val name: String,
    val icon: String?,
    val sort_order: Int,
    val source: String?,
    val created_at: String?,
    val updated_at: String?,   // 文本格式
    val deleted_at: String?    // 文本格式或 null，逻辑删除时间
)
