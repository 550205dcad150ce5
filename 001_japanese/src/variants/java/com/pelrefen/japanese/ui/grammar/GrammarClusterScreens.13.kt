/*
 * Shows one grammar cluster that it loads from the repository by id. A produceState holder starts
 * as Loading and becomes Loaded once the lookup returns. The detail and the app-bar title are then
 * derived from that state. The scrolling body shows the header, member list and optional
 * distinctions when a detail exists, a placeholder when loading ended with no detail, and a
 * spinner otherwise. Taps on members go to onOpenDetail, and the drill button sends the cluster id
 * and name to onOpenDrill.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.data.exam.GrammarClusterDetail
import com.pelrefen.japanese.data.exam.GrammarExamRepository
import com.pelrefen.japanese.ui.exam.ExamPlaceholder
import com.pelrefen.japanese.ui.theme.AppSpacing
import org.koin.compose.koinInject

// Scrolling body with the cluster header, members and distinctions, or an empty or
// loading placeholder; the drill button stays pinned below the scrolling part.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrammarClusterScreen(
    clusterId: Long,
    onBack: () -> Unit,
    onOpenDetail: (Int, String) -> Unit,
    onOpenDrill: (Long, String) -> Unit,
    repository: GrammarExamRepository = koinInject(),
) {
    // The producer restarts whenever clusterId changes. getOrNull turns a failed result into a
    // null detail, so a failed lookup shows the same placeholder as a missing cluster.
    val ui by
        produceState<GrammarClusterUi>(initialValue = GrammarClusterUi.Loading, clusterId) {
            value = GrammarClusterUi.Loaded(
                repository
                    .getClusterById(clusterId)
                    .getOrNull(),
            )
        }

    // This is null both while loading and when the lookup returned no cluster, so the branches
    // below also check ui.loaded.
    val detail = loadedGrammarClusterOrNull(ui)
    val title = grammarClusterTitle(detail, ui)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // weight(1f) gives this column all height left over after the drill section, so the
            // button stays at the bottom. Padding is applied after verticalScroll, so it scrolls
            // along with the content.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                if (detail != null) {
                    ClusterHeader(detail)
                    ClusterMembers(detail, onOpenDetail)
                    // An empty distinctions list skips its whole section rather than drawing an
                    // empty one.
                    if (detail.distinctions.isNotEmpty()) {
                        ClusterDistinctions(detail)
                    }
                } else if (ui.loaded) {
                    // This is reached only for Loaded with a null detail; Loading falls through to
                    // the spinner.
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 80.dp),
                    ) {
                        ExamPlaceholder(Icons.Filled.MenuBook, "这一组的内容没取到", "返回语法库再试一次。")
                    }
                } else {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 80.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                // This gives the last card some room above the pinned divider and button.
                Spacer(Modifier.height(AppSpacing.xl))
            }

            // The divider and button appear only for a loaded cluster that reports drill content.
            if (detail != null && detail.hasDrillContent) {
                HorizontalDivider()
                // Keying on these three values keeps the same lambda across recompositions until
                // the id, callback or detail changes.
                val drillClick = remember(onOpenDrill, clusterId, detail) {
                    { onOpenDrill(clusterId, detail.cluster.name) }
                }
                DrillButton(detail = detail, onClick = drillClick)
            }
        }
    }
}

/**
 * This state is private to the screen, and the loaded flag lets callers tell the two states apart
 * without a type check.
 */
private sealed interface GrammarClusterUi {
    val loaded: Boolean

    data object Loading : GrammarClusterUi {
        override val loaded: Boolean get() = false
    }

    /**
     * The detail is nullable because a lookup may fail or find no cluster.
     */
    data class Loaded(
        val detail: GrammarClusterDetail?,
    ) : GrammarClusterUi {
        override val loaded: Boolean get() = true
    }
}
