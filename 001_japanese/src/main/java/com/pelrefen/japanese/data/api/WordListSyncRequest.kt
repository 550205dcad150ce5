package com.pelrefen.japanese.data.api

/** 上传请求：单词表 + 条目 */
data class WordListSyncRequest(
    val lists: List<WordListSync>,
    val items: List<WordListItemSync>
)
