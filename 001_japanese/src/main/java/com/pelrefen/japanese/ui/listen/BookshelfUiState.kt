package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.ReadingBookDto

/** 书架页：加载状态、书目列表与筛选输入。 */
data class BookshelfUiState(
    val state: BrowseState = BrowseState.Idle,
    val books: List<ReadingBookDto> = emptyList(),
    val searchText: String = "",
    /** 当前等级筛选。 */
    val selectedLevel: String? = null,
)
