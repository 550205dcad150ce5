/*
 * Builds the drill's cluster view model from a cluster id and scores option picks: the first pick
 * for a question is stored, and the shared right-answer counter rises if it is correct.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.CreationExtras
import com.pelrefen.japanese.data.exam.GrammarLessonQuestion

/**
 * View-model factory for the drill screen: builds the cluster view model for [clusterId].
 */
private fun clusterViewModelFactory(clusterId: Long): CreationExtras.() -> GrammarClusterViewModel =
    { GrammarClusterViewModel(clusterId) }

/**
 * Handles a pick in the drill: only the first pick for a question counts, and a pick
 * that is one of the question's correct options raises the right-answer count.
 */
private fun onOptionPicked(
    q: GrammarLessonQuestion,
    picked: MutableState<Int?>,
    right: MutableState<Int>,
    idx: Int,
) {
    if (picked.value != null) return // Once the learner picks an option, it locks.
    // Storing the pick first makes every later call return at the null check, so one question adds
    // at most one to right.
    picked.value = idx
    // With correct {1, 3}, picking 3 adds one.
    if (idx in q.correct) right.value++ // Count a correct pick.
}
