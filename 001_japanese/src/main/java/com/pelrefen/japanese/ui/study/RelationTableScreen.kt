/*
 * Relation table: transitive/intransitive pairs, antonyms and synonyms side by side, filtered by
 * JLPT level and a search string. A tap on either side opens that word.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.service.RelationKind
import com.pelrefen.japanese.service.RelationSide
import com.pelrefen.japanese.service.RelationTable
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * State comes from the view model's StateFlow. Every control calls a view model method, and the
 * rows are read back from state on each recomposition, so this screen keeps no state of its own.
 */
@Composable
fun RelationTableScreen(
    navController: NavController,
    viewModel: RelationTableViewModel = viewModel { RelationTableViewModel() },
) {
    // collectAsState recomposes the screen whenever the view model publishes a new state.
    val state by viewModel.state.collectAsState()
    Scaffold(topBar = { StudyTopBar("词汇关系表", onBack = { navController.popBackStack() }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The selected index is the enum ordinal. This matches the tab positions because the
            // tabs below are emitted in RelationKind.entries order.
            TabRow(selectedTabIndex = state.kind.ordinal) {
                // Each tab shows the size that state.visible gives for its own kind, not only for
                // the selected kind.
                RelationKind.entries.forEach { kind ->
                    Tab(
                        selected = state.kind == kind,
                        onClick = { viewModel.selectKind(kind) },
                        text = { Text("${kind.label} ${state.visible(kind).size}") },
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
            ) {
                // A null level stands for every level.
                FilterChip(selected = state.level == null, onClick = { viewModel.selectLevel(null) }, label = { Text("全部") })
                // The level chips come from the fixed RelationTable.LEVELS list, not from the
                // loaded data, so a level with no pairs still gets a chip.
                RelationTable.LEVELS.forEach { level ->
                    FilterChip(selected = state.level == level, onClick = { viewModel.selectLevel(level) }, label = { Text(level) })
                }
            }
            // Every keystroke goes straight to setQuery; the field shows state.query, so it holds
            // no text of its own.
            OutlinedTextField(
                value = state.query,
                onValueChange = viewModel::setQuery,
                modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base),
                placeholder = { Text("搜索汉字或假名") },
                singleLine = true,
            )
            // Loading is tested before the error, so a reload started from the error view shows
            // the loading state first.
            when {
                state.isLoading -> StudyLoading()
                // The error text is the message, and the action calls load() again. The ?: "" is
                // there only for the type, since error was just checked to be non-null.
                state.error != null -> StudyEmpty(state.error ?: "", { viewModel.load() })
                else -> {
                    val rows = state.visible()
                    // The message is drawn above the LazyColumn, which is still composed but has
                    // no items.
                    if (rows.isEmpty()) {
                        Text(
                            "没有符合条件的词对",
                            modifier = Modifier.padding(AppSpacing.xl),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(rows) { row ->
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Both sides open the word detail route with that side's own id.
                                RelationSideCell(row.left, Modifier.weight(1f)) { navController.navigate(Screen.WordDetail.createRoute(it)) }
                                Text(
                                    row.readingChange.ifBlank { "↔" },
                                    style = AppFont.caption,
                                    color = AppColors.primary,
                                    modifier = Modifier.padding(horizontal = AppSpacing.sm),
                                )
                                // Gets the same weight as the left cell, so both sides share the
                                // row width equally around the middle text.
                                RelationSideCell(row.right, Modifier.weight(1f)) { navController.navigate(Screen.WordDetail.createRoute(it)) }
                            }
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RelationSideCell(side: RelationSide, modifier: Modifier, onOpen: (Long) -> Unit) {
    // The whole column is the tap target, so the reading and the meaning open the word as well.
    Column(modifier.clickable { onOpen(side.id) }) {
        Text(side.display, style = AppFont.jpBody, color = MaterialTheme.colorScheme.onSurface)
        // The reading line is drawn only when the side has a reading.
        side.reading?.let { Text(it, style = AppFont.jpKana, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Text(side.shortMeaning, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
