package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.ShadowBookDto
import com.pelrefen.japanese.data.listen.ShadowCategoryDto

/** 跟读课程库页面状态。 */
data class ShadowLibraryUiState(
    val state: BrowseState = BrowseState.Idle,
    val categories: List<ShadowCategoryDto> = emptyList(),
    val books: List<ShadowBookDto> = emptyList(),
    val selectedCategoryId: Int? = null, // null 表示「全部」
)
