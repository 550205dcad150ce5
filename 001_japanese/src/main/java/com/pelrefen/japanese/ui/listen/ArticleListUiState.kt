package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.ShadowArticleDto

/** 单本素材下的文章列表。 */
data class ArticleListUiState(
    val state: BrowseState = BrowseState.Idle,
    val articles: List<ShadowArticleDto> = emptyList(),
)
