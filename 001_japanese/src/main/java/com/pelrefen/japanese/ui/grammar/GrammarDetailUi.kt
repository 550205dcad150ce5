package com.pelrefen.japanese.ui.grammar

import com.pelrefen.japanese.data.db.dao.GrammarClusterLink
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.GrammarLesson
import com.pelrefen.japanese.data.exam.GrammarPoint

/**
 * # 单点讲解页的 UI 状态
 *
 * - [point] 当前语法点的完整内容
 * - [isLearned] 是否在用户的「已学习」集合
 * - [audioUrls]             例句 → 朗读 URL 的映射
 */
data class GrammarDetailUi(
    val state:     ExamLoadState = ExamLoadState.Loading,
    val point:     GrammarPoint?    = null,
    val lesson:    GrammarLesson? = null,
    val isLearned: Boolean = false,
    val cluster:   GrammarClusterLink? = null,
    val audioUrls: Map<String, String> = emptyMap(),
)
