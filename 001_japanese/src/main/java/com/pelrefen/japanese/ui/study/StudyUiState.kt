/*
 * Holds one immutable snapshot of a study or test session: the loaded words, the position within
 * them, answer tallies, typed input, test and listening settings, and feedback to show. Several
 * fields are keyed by position in wordDetails rather than by word id, and the derived properties
 * at the end read them against currentIndex. Reordering or replacing wordDetails therefore has to
 * rebuild routedQuestions, testZhToJa and testSpellIndices at the same time.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.domain.model.WordDetail

/**
 * Defaults describe a fresh session that is still loading, since isLoading starts true and
 * wordDetails starts empty.
 */
data class StudyUiState(
    val wordDetails: List<WordDetail> = emptyList(),
    val currentIndex: Int = 0,
    val correctCount: Int = 0,
    val incorrectCount: Int = 0,
    val sessionLearned: Int = 0,
    val sessionReviewed: Int = 0,
    val isFlipped: Boolean = false,
    val isSessionComplete: Boolean = false,
    val isLoading: Boolean = true,
    val testOptions: List<String> = emptyList(),
    val testOptionWords: Map<String, com.pelrefen.japanese.data.db.entity.Word> = emptyMap(),
    val testOptionReadings: Map<String, String> = emptyMap(),
    val selectedOption: String? = null,
    val isAnswerRevealed: Boolean = false,
    val spellInput: String = "",
    val fillBlankInput: String = "",
    val accuracy: Double = 0.0,
    val sessionStartTime: Long = 0L,
    val wordDisplayStartTime: Long = 0L,
    val unlockedAchievement: com.pelrefen.japanese.domain.model.UserAchievement? = null,
    val isFavorite: Boolean = false,
    val durationSeconds: Int = 0,
    val currentLevel: String = "N5",
    val showTestConfig: Boolean = false,
    val testWordCount: Int = 20,
    val testPresetWordIds: List<Long> = emptyList(),
    val pendingGrammarIds: List<Long> = emptyList(),
    val listenPhase: ListenPhase = ListenPhase.PREPARING,
    val listenInterval: Int = 5,
    val isAutoPlaying: Boolean = false,
    val groupSize: Int = 10,
    val showGroupComplete: Boolean = false,
    val canContinueBatches: Boolean = false,
    val wordShortageMessage: String? = null,
    val groupCorrectCount: Int = 0,
    val groupIncorrectCount: Int = 0,
    val lastGrade: com.pelrefen.japanese.service.GradeResult? = null,
    val lastFeedback: com.pelrefen.japanese.service.Feedback? = null,
    val missFeedback: com.pelrefen.japanese.service.Feedback? = null,
    val activeIntervention: InterventionCardData? = null,
    // Routed question per word index
    val routedQuestions: Map<Int, com.pelrefen.japanese.service.RoutedQuestion> = emptyMap(),
    val suspectedKnownIds: Set<Long> = emptySet(),
    val ratingScaleTwo: Boolean = false,
    val testZhToJa: Set<Int> = emptySet(),
    val testSpellIndices: Set<Int> = emptySet(),
    val showSpellKanjiHint: Boolean = false,
    val fatigueApplied: Boolean = false,
    val isAnswerHidden: Boolean = false,
) {
    // getOrNull yields null instead of throwing when currentIndex is past the end or the list is
    // empty.
    val currentWord: WordDetail? get() = wordDetails.getOrNull(currentIndex)
    // The current word counts as reached, so index 4 of 10 words gives 0.5, and an empty list
    // gives 0 rather than dividing by zero.
    val progress: Float get() = if (wordDetails.isEmpty()) 0f else (currentIndex + 1).toFloat() / wordDetails.size
    val totalWords: Int get() = wordDetails.size
    // Null when no question was routed for this position.
    val currentRouted: com.pelrefen.japanese.service.RoutedQuestion? get() = routedQuestions[currentIndex]
    // False when there is no current word, because a null id is never in the set.
    val isSuspectedKnownCurrent: Boolean get() = currentWord?.word?.id in suspectedKnownIds
    // Membership is by position, not by word id.
    val isTestZhToJa: Boolean get() = currentIndex in testZhToJa
    val isTestSpelling: Boolean get() = currentIndex in testSpellIndices
}
