/*
 * Runs one grammar cluster's drill inside ExamScaffold, using a view model keyed by cluster id.
 * Loaded state comes from the view model's ui flow, while the drill progress is held in remembered
 * state and handed to the scaffold content.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.ui.exam.ExamScaffold

/**
 * Drill screen of one grammar cluster: loads the cluster if it is not loaded yet and
 * steps through its drill questions, keeping the current index, the picked answer and
 * the count of right answers.
 */
@Composable
fun GrammarClusterDrillScreen(
    clusterId: Long,
    title: String,
    onBack: () -> Unit,
    viewModel: GrammarClusterViewModel = viewModel(
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        },
        key = "grammar-cluster-drill-" + clusterId,
        factory = InitializerViewModelFactoryBuilder().apply {
            // The key includes clusterId, so drills of different clusters never share one view
            // model instance, and the initializer builds it from that id.
            addInitializer(
                GrammarClusterViewModel::class,
                { grammarClusterDrillScreenLambda0(clusterId, this) },
            )
        }.build(),
    ),
) {
    val ui = viewModel.ui.collectAsState()
    // The Unit key makes this run once on entering composition, and reload is skipped when the
    // state is already loaded.
    LaunchedEffect(Unit) { if (!grammarClusterDrillScreenLambda1(ui).loaded) viewModel.reload() }
    // Re-read the drill list only when the loaded flag changes.
    val questions = remember(grammarClusterDrillScreenLambda1(ui).loaded) {
        // With no detail loaded, the list is empty, so current becomes null.
        grammarClusterDrillScreenLambda1(ui).detail?.drill ?: emptyList()
    }
    val index = remember { mutableStateOf(0) }
    val picked = remember { mutableStateOf<Int?>(null) }
    val rightCount = remember { mutableStateOf(0) }
    val current = questions.getOrNull(grammarClusterDrillScreenLambda5(index))
    // For an empty list, size minus one is -1, so index 0 already counts as last.
    val isLast = grammarClusterDrillScreenLambda5(index) >= questions.size - 1
    // Until the cluster name is available, the title argument is shown after the prefix.
    ExamScaffold("辨析 · ${grammarClusterDrillScreenLambda1(ui).detail?.cluster?.name ?: title}", onBack) { p ->
        grammarClusterDrillScreenLambda13(current, index, questions, picked, rightCount, ui, isLast, onBack, p)
    }
}
