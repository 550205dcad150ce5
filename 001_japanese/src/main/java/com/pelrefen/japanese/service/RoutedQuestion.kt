package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.MemoryDimension

/**
 * 路由后的一道具体题目。
 *
 * 承载题干、期望答案、选项等渲染/判分所需全部信息；[kind] 决定走哪个 UI 分支。
 *
 * 两个问答区分支各自的扩展字段：
 * - [hasSynonymDistractor]：[RoutedQuestionKind.SYNONYM_CHOICE] 的选项是否含近义干扰项；
 * - [usageOptions]：[RoutedQuestionKind.USAGE_CHOICE] 的例句选项；
 * - [optionWords]：[RoutedQuestionKind.USAGE_CHOICE] 例句选项 → 出处词。
 */
data class RoutedQuestion(
    val kind: RoutedQuestionKind,
    val dimension: MemoryDimension,
    /** 题干文本 */
    val prompt: String,
    /** 判分基准 */
    val expected: ExpectedAnswer,
    /** 选择题选项（含正确答案与干扰项） */
    val options: List<String> = emptyList(),
    // ── 问答区扩展（默认值使常规路由零影响）──
    val hasSynonymDistractor: Boolean = false,
    val usageOptions: List<UsageOption> = emptyList(),
    val optionWords: Map<String, Word> = emptyMap(),
)
