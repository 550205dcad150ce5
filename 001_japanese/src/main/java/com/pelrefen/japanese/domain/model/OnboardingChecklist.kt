/*
 * Tracks onboarding progress as an ordered task list plus a done set, and derives every count,
 * progress value and next task from those two on each read.
 */
package com.pelrefen.japanese.domain.model

/**
 * Checklist progress state. Tasks are ordered as declared in [OnboardingTask] by default.
 */
data class OnboardingChecklist(
    val tasks: List<OnboardingTask> = OnboardingTask.entries,
    val done: Set<OnboardingTask> = emptySet(),
) {
    /**
     * Counts only tasks present in both, so extra entries in done never push progress above 1.
     */
    val doneCount: Int get() = tasks.count { it in done }
    val totalCount: Int get() = tasks.size
    val isAllDone: Boolean get() = doneCount == totalCount
    /**
     * An empty task list reads as complete; 2 of 5 done gives 0.4.
     */
    val progress: Float get() = if (totalCount == 0) 1f else doneCount.toFloat() / totalCount
    fun isDone(task: OnboardingTask) = task in done

    /** Next task not yet done, or null if all done. */
    val nextTask: OnboardingTask? get() = tasks.firstOrNull { it !in done }
}
