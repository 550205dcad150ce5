/*
 * Keeps a guided tour's progress in Compose state so that readers recompose when it changes. start
 * sets the steps and activates the tour, advance and goBack move the index, and finishing the last
 * step may set shouldOpenStudy until consumeStudyRequest clears it.
 */
package com.pelrefen.japanese.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AppTourState {
    private var active by mutableStateOf(false)
    private var startsLearningOnCompletion = false

    var steps: List<AppTourStep> by mutableStateOf(emptyList())
        private set
    var index by mutableIntStateOf(0)
        private set
    /**
     * Null while the tour is inactive, even though steps and index keep their last values.
     */
    val current: AppTourStep? get() = if (active) steps.getOrNull(index) else null

    var shouldOpenStudy by mutableStateOf(false)
        private set

    fun start(showsListen: Boolean, startsLearningOnCompletion: Boolean = false) {
        steps = AppTourStep.entries.filter { showsListen || it != AppTourStep.LISTEN }
        index = 0
        this.startsLearningOnCompletion = startsLearningOnCompletion
        shouldOpenStudy = false
        active = true
    }

    fun advance() {
        if (!active) return
        if (index + 1 < steps.size) index += 1 else {
            active = false
            // Only finishing the last step can raise the study request; stop never does.
            shouldOpenStudy = startsLearningOnCompletion
        }
    }

    fun goBack() {
        if (active && index > 0) index -= 1
    }

    fun stop() {
        active = false
        shouldOpenStudy = false
    }

    fun consumeStudyRequest() { shouldOpenStudy = false }

    fun removeUnavailableListen() {
        val currentStep = current ?: return
        if (AppTourStep.LISTEN !in steps) return
        val listenIndex = steps.indexOf(AppTourStep.LISTEN)
        steps = steps - AppTourStep.LISTEN
        index = when {
            // Example: in A, LISTEN, B with LISTEN current at index 1, index stays 1 and now shows
            // B; if LISTEN was last, index drops to the new last step.
            currentStep == AppTourStep.LISTEN -> listenIndex.coerceAtMost(steps.lastIndex)
            index > listenIndex -> index - 1
            else -> index
        }
    }
}
