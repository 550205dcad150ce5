package com.pelrefen.japanese.ui.grammar

import com.pelrefen.japanese.data.exam.GrammarClusterDetail

/**
 * 单条簇的详情加载状态。
 */
data class GrammarClusterUi(
    val loaded: Boolean = false,
    val detail: GrammarClusterDetail? = null
)
