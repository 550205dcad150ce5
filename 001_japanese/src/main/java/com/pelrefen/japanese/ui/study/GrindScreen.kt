/*
 * Grind: the five weakest words of a level are asked again and again as meaning choices until
 * each one is answered right within the time threshold. After an answer the result shows until
 * the learner moves on. Study time is credited when the screen leaves.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.ui.components.PracticeOptionRow
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Renders whatever GrindViewModel publishes and sends it init, selectOption and advance. A
 * saveable started flag calls init only on the first composition for this entry, so recreation
 * reuses the running round held by the surviving view model. A disposable effect hands study-time
 * crediting to GrindFlushStudyTimeOnDispose. The when checks loading, then completion, then an
 * empty word list, so a finished round shows results even if the word list is empty.
 */
@Composable
fun GrindScreen(
    navController: NavController,
    level: String,
    viewModel: GrindViewModel = viewModel { GrindViewModel() },
) {
    val state by viewModel.uiState.collectAsState()
    // rememberSaveable keeps this across configuration changes, so returning from recreation does
    // not restart the round.
    var started by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(level) {
        if (!started) viewModel.init(level)
        started = true
    }
    // The value returned by GrindFlushStudyTimeOnDispose serves as this effect's dispose result,
    // which runs when the screen leaves composition or the view model instance changes.
    DisposableEffect(viewModel) { GrindFlushStudyTimeOnDispose(viewModel) }

    Scaffold(
        topBar = {
            StudyTopBar("死磕模式", onBack = { navController.popBackStack() }) {
                // The counter stays hidden until words are loaded and totalCount is above zero.
                if (state.totalCount > 0) {
                    Text("${state.passedCount}/${state.totalCount}", style = AppFont.caption, modifier = Modifier.padding(end = AppSpacing.base))
                }
            }
        },
    ) { padding ->
        when {
            state.isLoading -> StudyLoading(padding)
            // Checked before the empty-list case, so completion takes priority over the empty
            // message.
            state.isCompleted -> StudyResult(
                title = "全部过关",
                figures = listOf(
                    "作答次数" to "${state.totalReps}",
                    "答对" to "${state.totalCorrect}",
                    "平均用时" to "${state.averageResponseMs} ms",
                    "学习时长" to "${state.durationSeconds} 秒",
                ),
                primaryText = "再来一轮",
                onPrimary = { viewModel.init(level) },
                secondaryText = "返回",
                onSecondary = { navController.popBackStack() },
                padding = padding,
            )
            state.words.isEmpty() -> StudyEmpty("这一级还没有可以死磕的词", { navController.popBackStack() }, padding)
            else -> {
                // If no current word exists, the content area is left blank for this frame rather
                // than crashing.
                val detail = state.currentWord ?: return@Scaffold
                Column(
                    Modifier.fillMaxSize().padding(padding).padding(horizontal = AppSpacing.base)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                ) {
                    if (state.isTimed) {
                        // Converts milliseconds to seconds for display, so a 3000 ms threshold
                        // reads as 3.0.
                        Text("${state.thresholdMs / 1000.0} 秒内答对才算过关", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    PracticeQuestionCard(decorated = false) {
                        // Kanji is shown when present, otherwise kana. The kana line below appears
                        // only alongside kanji, so kana is never printed twice.
                        Text(detail.word.kanji ?: detail.word.kana, style = AppFont.jpTitle)
                        if (detail.word.kanji != null) Text(detail.word.kana, style = AppFont.jpKana)
                    }
                    Spacer(Modifier.height(AppSpacing.sm))
                    // Option letters come from character arithmetic: index 0 is A and index 2 is
                    // C.
                    state.options.forEachIndexed { i, option ->
                        PracticeOptionRow(
                            revealed = state.showAnswer,
                            isCorrect = i == state.correctOptionIndex,
                            isSelected = state.selectedOptionIndex == i,
                            onClick = { viewModel.selectOption(i) },
                            letter = ('A' + i).toString(),
                        ) { color -> Text(option, color = color, style = AppFont.body) }
                    }
                    if (state.showAnswer) {
                        // No time line is shown when the view model recorded no response time.
                        state.lastResponseMs?.let {
                            Text("用时 $it ms", style = AppFont.caption, color = AppColors.primary)
                        }
                        PracticePrimaryButton("下一题", onClick = viewModel::advance)
                    }
                    Spacer(Modifier.height(AppSpacing.xl))
                }
            }
        }
    }
}
