/*
 * Builds a grammar outline as lazy list entries. For each section it emits a header where the
 * level changes, then a section row, and then cluster entries only when the section's code is in
 * the expanded set. A cluster with mates is drawn as a ClusterCard; any other cluster is drawn as
 * one clickable card holding its first point.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.data.exam.GrammarOutlineSection
import com.pelrefen.japanese.ui.components.appCard
import com.pelrefen.japanese.ui.theme.AppSpacing

// Adds level headers, section rows and, for expanded sections, cluster items to a lazy list.
// Level headers are only shown when the sections span more than one level.
fun LazyListScope.grammarOutlineItems(
    sections: List<GrammarOutlineSection>,
    expanded: Set<String>,
    onToggle: (String) -> Unit,
    onOpenDetail: (Int, String) -> Unit,
    onOpenCluster: (Long, String) -> Unit
) {
    // Counts distinct levels: section levels 1, 1, 2 give 2, so headers appear.
    val showLevelBadges = sections.map { it.level }.toSet().size > 1
    sections.forEachIndexed { index, section ->
        val prev = sections.getOrNull(index - 1)
        // A header goes before the first section and wherever a section's level differs from the
        // previous one's.
        if (showLevelBadges && (prev == null || prev.level != section.level)) {
            item(key = "level-${section.level}") { levelHeaderItem(section, sections) }
        }
        // Lazy list keys must be unique, so section codes must not repeat.
        item(key = "section-${section.code}") {
            sectionItem(section, expanded, onToggle)
        }
        if (section.code in expanded) {
            items(section.clusters.size, key = { clusterKey(section.clusters[it]) }) { i ->
                val cluster = section.clusters[i]
                if (cluster.hasMates) {
                    ClusterCard(cluster, onOpenDetail, onOpenCluster)
                } else {
                    // A cluster with no points renders nothing; the lambda returns early.
                    val p = cluster.points.firstOrNull() ?: return@items
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .appCard()
                            .clickable { openPointAction(onOpenDetail, p)() }
                            .padding(horizontal = AppSpacing.base, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        OutlinePointRow(p, cluster.name)
                    }
                }
            }
        }
    }
}
