package com.pelrefen.japanese.ui.study

/** 一道模拟考题（可能含中文干扰项陷阱）。 */
data class MockExamQuestion(
    val wordId: Long,
    val displayWord: String,
    val kana: String?,
    val correctMeaning: String,
    /** 选项列表 */
    val options: List<String>,
    val correctIndex: Int,
    /** 该题的"中文意思陷阱"词（用作干扰项），可能为 null */
    val chineseTrap: String?,
    /** 用户选中的选项下标，null=未答 */
    val userAnswer: Int? = null,
)
