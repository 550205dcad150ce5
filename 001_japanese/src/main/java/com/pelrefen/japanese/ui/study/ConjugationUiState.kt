/*
 * Holds the immutable snapshot the conjugation screen renders: the word list, the current word's
 * conjugation table, mastery per form, and drill session state. The computed properties derive the
 * current question, accuracy, elapsed time and progress from the stored index and counters, so an
 * update only needs copy() on the base fields.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.algorithm.ConjugationForm
import com.pelrefen.japanese.domain.algorithm.ConjugationResult
import com.pelrefen.japanese.service.StudyActivityClock

data class ConjugationUiState(
    val words: List<Word> = emptyList(),
    val currentWord: Word? = null,
    val conjugationTable: List<ConjugationResult> = emptyList(),
    val formMastery: Map<String, Int> = emptyMap(),
    val drillQuestions: List<DrillQuestion> = emptyList(),
    val currentDrillIndex: Int = 0,
    val drillCorrectCount: Int = 0,
    val drillIncorrectCount: Int = 0,
    val isDrilling: Boolean = false,
    val isDrillCompleted: Boolean = false,
    val drillStartTime: Long = System.currentTimeMillis(),
    val isLoading: Boolean = true,
    val selectedTab: Int = 0,
    val questionCount: Int = 10,
    val formFilter: DrillFormFilter = DrillFormFilter.ALL,
    val selectedForms: Set<ConjugationForm> = ConjugationForm.drillForms.toSet(),
    val level: String = "N5",
    val singleWord: Word? = null,
    val userAnswer: String? = null,
    val isAnswerCorrect: Boolean? = null
) {
    /**
     * This is null when the index is past the end of the list, as it is after the last question.
     */
    val currentQuestion: DrillQuestion?
        get() = drillQuestions.getOrNull(currentDrillIndex)

    val drillAccuracy: Double
        get() {
            val total = drillCorrectCount + drillIncorrectCount
            // Accuracy is correct answers over answered ones, and 0.0 before the first answer; 3
            // correct and 1 incorrect gives 0.75.
            return if (total == 0) 0.0 else drillCorrectCount.toDouble() / total
        }

    // Counts only the time the user was actively studying since the drill started.
    val drillDurationSeconds: Int
        get() = StudyActivityClock.shared.activeSeconds(drillStartTime)

    val drillDurationText: String
        get() {
            val totalSeconds = drillDurationSeconds
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            // Formats the time as minutes:seconds with the seconds zero-padded, so 125 seconds
            // gives "2:05"; the minutes are neither padded nor capped.
            return "$minutes:${seconds.toString().padStart(2, '0')}"
        }

    /**
     * Progress counts the current question as reached, so index 0 of 10 gives 0.1 and the last
     * index gives 1.0.
     */
    val drillProgress: Float
        get() = if (drillQuestions.isEmpty()) 0f else (currentDrillIndex + 1).toFloat() / drillQuestions.size.toFloat()
}
