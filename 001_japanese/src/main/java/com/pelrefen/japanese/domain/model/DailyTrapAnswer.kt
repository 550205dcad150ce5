package com.pelrefen.japanese.domain.model

/**
 * 今日一题的作答记录。
 */
data class DailyTrapAnswer(
    /** 作答对应的日期键。 */
    val dateKey: String,
    /** 所选选项的下标。 */
    val chosenIndex: Int,
    /** 是否答对。 */
    val correct: Boolean,
    /** 题目对应的词 id；为空时只按日期匹配。 */
    val wordId: Long? = null,
) {
    /** 此作答是否针对 [puzzle]：日期须一致，有 [wordId] 时词 id 也须一致。 */
    fun matches(puzzle: DailyTrapPuzzle): Boolean =
        dateKey == puzzle.dateKey && (wordId == null || wordId == puzzle.word.id)
}
