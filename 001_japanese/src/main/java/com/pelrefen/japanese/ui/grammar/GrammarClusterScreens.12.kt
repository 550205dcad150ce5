/*
 * Helpers that build lazy-list items for grammar cluster screens. A level divider gets only the
 * sections at the current section's level. A section header is open when its code is in the
 * expanded set, and it reports toggles by that code.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import com.pelrefen.japanese.data.exam.GrammarOutlineCluster
import com.pelrefen.japanese.data.exam.GrammarOutlineSection

// List item helpers of the grammar cluster screens: they split sections by level,
// show section headers with their toggle, build stable keys for clusters, and
// create the view model and read its UI state.
// Members used here but declared elsewhere in the class:
//   private fun LevelDivider(level: String, inLevel: List<GrammarOutlineSection>)
//   private fun SectionHeader(section: GrammarOutlineSection, isOpen: Boolean, onToggle: () -> Unit)

// Divider for a section's level, given all sections that share that level.
@Composable
private fun LazyItemScope.levelDividerItem(
    section: GrammarOutlineSection,
    sections: List<GrammarOutlineSection>,
) {
    // Every call filters the whole list. For example, with levels N1, N1, N2 and a section at N1,
    // the divider receives two sections.
    LevelDivider(section.level, sections.filter { it.level == section.level })
}

// Header of a section; the toggle callback is remembered per callback and section.
@Composable
private fun LazyItemScope.sectionHeaderItem(
    section: GrammarOutlineSection,
    expanded: Set<String>,
    onToggle: (String) -> Unit,
) {
    // Keying on both the callback and the section gives a fresh lambda when either changes, so the
    // lambda never sends a stale code.
    SectionHeader(
        section,
        section.code in expanded,
        remember(onToggle, section) { { onToggle(section.code) } },
    )
}

/**
 * A cluster with id 7 gets the key "cluster-7".
 */
private fun clusterKey(cluster: GrammarOutlineCluster): Any =
    "cluster-${cluster.id}"

/**
 * The extras argument is not read, so the view model is built from the cluster id alone.
 */
private fun clusterViewModelFactory(clusterId: Long, extras: CreationExtras): GrammarClusterViewModel =
    GrammarClusterViewModel(clusterId)

/**
 * This returns the current value, and the read is tracked when it runs during composition.
 */
private fun readUi(ui: State<GrammarClusterUi>): GrammarClusterUi = ui.value
