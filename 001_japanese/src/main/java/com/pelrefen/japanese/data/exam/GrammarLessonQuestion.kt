package com.pelrefen.japanese.data.exam

/**
 * 语法课练习题: [options] 为选项, [correct] 为正确选项的下标, [why] 为解析。
 */
data class GrammarLessonQuestion(
    val id: String,
    val prompt: String,
    val hint: String = "",
    val options: List<String>,
    val correct: Set<Int>,
    val why: String,
)
