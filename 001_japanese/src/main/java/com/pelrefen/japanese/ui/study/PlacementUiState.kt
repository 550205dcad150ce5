/*
 * Holds the placement quiz state as one immutable value; current and progress are derived from
 * questions and index, so only those need updating.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.domain.model.JLPTLevel

data class PlacementUiState(
    val isLoading: Boolean = true,
    val questions: List<PlacementQuestion> = emptyList(),
    val index: Int = 0,
    val selected: String? = null,
    val revealed: Boolean = false,
    val correctByLevel: Map<JLPTLevel, Int> = emptyMap(),
    val finished: Boolean = false,
    val estimatedLevel: JLPTLevel? = null,
    val markedCount: Int = 0,
) {
    val current: PlacementQuestion? get() = questions.getOrNull(index)
    /**
     * Counts the current question as reached, so index 2 of 10 gives 0.3; an empty list gives 0
     * instead of dividing by zero.
     */
    val progress: Float get() = if (questions.isEmpty()) 0f else (index + 1f) / questions.size
}
