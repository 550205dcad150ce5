/*
 * Holds one immutable snapshot of a mock exam screen: settings, the question list with a cursor,
 * the chosen answer, tallies and timings, with derived values recomputed on each read.
 */
package com.pelrefen.japanese.ui.study

data class JlptMockExamUiState(
    val phase: MockExamPhase = MockExamPhase.CONFIG,
    val selectedLevel: String = "N5",
    val questionCount: Int = 20,
    val questions: List<MockExamQuestion> = emptyList(),
    val currentIndex: Int = 0,
    val selectedOptionIndex: Int? = null,
    val showAnswer: Boolean = false,
    val correctCount: Int = 0,
    val incorrectCount: Int = 0,
    val examStartMs: Long = 0L,
    val questionStartMs: Long = 0L,
    val totalElapsedSeconds: Int = 0,
    val questionTimesMs: List<Int> = emptyList(),
    val errorMessage: String? = null,
) {
    val currentQuestion: MockExamQuestion? get() = questions.getOrNull(currentIndex)
    /**
     * Based on currentIndex, so it reads 0 on the first question; index 5 of 20 gives 0.25.
     */
    val progress: Float get() = if (questions.isEmpty()) 0f else currentIndex.toFloat() / questions.size
    val accuracy: Float get() {
        val total = correctCount + incorrectCount
        // No answers yet gives 0 instead of dividing by zero; 3 correct and 1 wrong gives 0.75.
        return if (total == 0) 0f else correctCount.toFloat() / total
    }
    val wrongQuestions: List<MockExamQuestion> get() =
        questions.filter { it.userAnswer != null && it.userAnswer != it.correctIndex }
    val formattedDuration: String get() = formatMockExamDuration(totalElapsedSeconds)
    val averageQuestionTime: String get() {
        if (questionTimesMs.isEmpty()) return "0秒"
        // Integer division truncates to whole seconds: times of 1500 and 2600 ms average 2050 ms,
        // shown as 2秒.
        val avg = questionTimesMs.average().toInt() / 1000
        return "${avg}秒"
    }
}
