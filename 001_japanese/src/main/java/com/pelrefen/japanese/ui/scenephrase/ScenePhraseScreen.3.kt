/*
 * Provides small Compose pieces for the scene-phrase home screen: a label showing how many
 * sentences are due, a top bar whose back icon comes from scenePhraseNavBar, and helpers that read
 * and write state holding a count and a set of expanded keys.
 */
package com.pelrefen.japanese.ui.scenephrase

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

// Label of the button that starts a review of the due sentences.
@Composable
private fun RowScope.scenePhraseReviewButton(vm: ScenePhraseViewModel) {
    // The number is vm.due.size at composition time, so an empty list shows zero.
    Text("复习到期的 ${vm.due.size} 句")
}

private fun MutableState<Int>.readCount(): Int = value

private fun MutableState<Int>.writeCount(v: Int) { value = v }

private fun MutableState<Set<String>>.readExpanded(): Set<String> = value

/**
 * Replaces the whole set because it is read-only, so writing a new value recomposes its readers.
 */
private fun MutableState<Set<String>>.writeExpanded(v: Set<String>) { value = v }

/**
 * The opt-in is required because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun scenePhraseHomeTopBar(
    nav: NavController,
) {
    TopAppBar(
        title = { Text("场景例句", fontSize = DesignSystem.Font.title) },
        navigationIcon = { scenePhraseNavBar(nav) },
    )
}
