/*
 * Holds the whole screen state of a three-round word workout as one data class of vals, with
 * getters derived from it for the current word, the progress bar and per-round accuracy. The round
 * fields cover the card flip, the listen options and selected index, and the typed spelling
 * answer.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.WorkoutAccuracySummary

data class WorkoutUiState(
    val currentRound: WorkoutRound = WorkoutRound.RECOGNIZE,
    val currentIndex: Int = 0,
    val words: List<WordDetail> = emptyList(),
    val isLoading: Boolean = true,
    val isCompleted: Boolean = false,
    val showRoundTransition: Boolean = false,
    val isCardFlipped: Boolean = false,
    val listenOptions: List<String> = emptyList(),
    val listenCorrectIndex: Int = 0,
    val listenSelectedIndex: Int? = null,
    val showListenAnswer: Boolean = false,
    val showRecognizeWrongPopup: Boolean = false,
    val showListenWrongPopup: Boolean = false,
    val spellInput: String = "",
    val showSpellResult: Boolean = false,
    val spellCorrect: Boolean = false,
    val showSpellWrongPopup: Boolean = false,
    val recognizeCorrect: Int = 0,
    val listenCorrect: Int = 0,
    val outputCorrect: Int = 0,
    val recognizeAnswered: Int = 0,
    val listenAnswered: Int = 0,
    val outputAnswered: Int = 0,
    val totalReps: Int = 0,
    val durationSeconds: Int = 0
) {
    /**
     * Null when words is empty or currentIndex has moved past the last word, since getOrNull never
     * throws.
     */
    val currentWord: WordDetail? get() = words.getOrNull(currentIndex)

    // Each of the three rounds fills a third of the bar; the word index advances within it.
    val progress: Float get() {
        // Avoids dividing by zero below.
        if (words.isEmpty()) return 0f
        val round = currentRound.ordinal / 3f
        // Example: round ordinal 1, word 5 of 10 gives 1/3 + 5/10/3 = 0.5.
        val inRound = currentIndex.toFloat() / words.size / 3f
        return round + inRound
    }
    val totalCorrect: Int get() = recognizeCorrect + listenCorrect + outputCorrect
    /**
     * Builds a new summary on each read, with answered before correct.
     */
    val accuracySummary: WorkoutAccuracySummary
        get() = WorkoutAccuracySummary(
            listOf(
                WorkoutAccuracySummary.RoundLine(WorkoutRound.RECOGNIZE.accuracyLabel, recognizeAnswered, recognizeCorrect),
                WorkoutAccuracySummary.RoundLine(WorkoutRound.LISTEN.accuracyLabel, listenAnswered, listenCorrect),
                WorkoutAccuracySummary.RoundLine(WorkoutRound.OUTPUT.accuracyLabel, outputAnswered, outputCorrect)
            )
        )
}
