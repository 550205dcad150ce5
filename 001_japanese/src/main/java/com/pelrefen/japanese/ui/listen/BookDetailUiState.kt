package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.ReadingBookDetailDto

/** 单本书详情：元信息 + 章节列表同在这一份快照里。 */
data class BookDetailUiState(
    val state: BrowseState = BrowseState.Idle,
    val detail: ReadingBookDetailDto? = null,
)
