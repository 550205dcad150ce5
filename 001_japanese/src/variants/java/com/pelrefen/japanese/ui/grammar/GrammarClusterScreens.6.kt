/*
 * Shows one grammar cluster as a scrolling list of grammar items, followed by any JLPT panels
 * linked to it, inside the exam scaffold. The screen reads a state flow from a view model made for
 * this cluster and shows one of three branches: the loaded detail, a spinner while loading, or an
 * error message. Taps leave the screen only through the callbacks, so the caller handles
 * navigation.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pelrefen.japanese.ui.exam.ExamScaffold

// Grammar cluster screen: loads the cluster view model, reloads it on resume
// and on first composition, and lays out the scaffold with the cluster name
// and its content.
@Composable
fun GrammarClusterScreen(
    clusterId: Long,
    title: String,
    onBack: () -> Unit,
    onOpenDetail: (grammarId: Int, pageUrl: String) -> Unit,
    onOpenDrill: (sessionId: Long, mode: String) -> Unit,
    viewModel: GrammarClusterViewModel = viewModel(
        key = "grammar-cluster-$clusterId",
        factory = viewModelFactory {
            // The factory captures clusterId, and the key is built from the same id, so each
            // cluster gets its own view model in the store rather than reusing another cluster's
            // state.
            initializer { GrammarClusterViewModel(clusterId) }
        },
    ),
) {
    val ui by viewModel.ui.collectAsState()
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.reload() }
    LaunchedEffect(Unit) { viewModel.reload() }

    // Copying to a local lets the compiler smart-cast detail to non-null inside the branch and its
    // lambdas, which it cannot do for a property read from another object.
    val detail = ui.detail
    // Until detail arrives, the title passed in by the caller is shown.
    ExamScaffold(title = detail?.cluster?.name ?: title, onBack = onBack) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // Detail is checked first, so once it is present it is shown even if loading is
                // also true.
                when {
                    detail != null -> LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Rows follow the order of cluster.itemIds, and an id with no entry in
                        // itemsById renders nothing. Because the ids serve as lazy keys, they must
                        // be unique within the list.
                        items(detail.cluster.itemIds, key = { it }) { id ->
                            val item = detail.itemsById[id] ?: return@items
                            // A row is selectable when either mode has both a positive score and
                            // questions. For example, score20 0 with questionCount 5, plus
                            // choiceScore20 3 with choiceCount 2, is selectable.
                            GrammarClusterItemRow(
                                item = item,
                                selectable = (item.score20 > 0 && item.questionCount > 0) ||
                                    (item.choiceScore20 > 0 && item.choiceCount > 0),
                                onClick = {
                                    if (item.score20 > 0 && item.questionCount > 0) {
                                        // Parse mode is chosen when it has both a positive score
                                        // and questions, and grammarId is passed as the session
                                        // id.
                                        onOpenDrill(item.grammarId.toLong(), "parse")
                                    } else if (item.choiceCount > 0) {
                                        onOpenDrill(item.grammarId.toLong(), "choice")
                                    }
                                },
                                onOpenDetail = { onOpenDetail(item.grammarId, item.pageUrl) },
                            )
                        }
                        if (detail.copToJlpt.isNotEmpty()) {
                            item {
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    "對應 JLPT",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Spacer(Modifier.height(8.dp))
                            }
                            // The "jlpt-" prefix keeps these keys from colliding with the numeric
                            // item keys above.
                            items(detail.copToJlpt, key = { "jlpt-${it.jlptId}" }) { jlpt ->
                                GrammarClusterJlptPanel(jlpt = jlpt)
                            }
                        }
                    }
                    ui.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Without an error message, the fallback text says the grammar group was
                        // not found.
                        Text(ui.error ?: "找不到文法群組")
                    }
                }
            }

        }
    }
}
