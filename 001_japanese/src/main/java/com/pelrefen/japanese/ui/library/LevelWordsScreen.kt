/*
 * All words of one JLPT level, grouped by mastery (MasteryBucketing over the level's progress and
 * the ids whose last answer was wrong). A row of filter chips picks the group, the list shows its
 * words, and the study button starts a session on that group in study order (most likely to be
 * forgotten first).
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.service.MasteryBucketing
import com.pelrefen.japanese.service.MasteryFilter
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Every piece of state is remembered per level, so opening another level resets words, progress,
 * groups and the filter to ALL before reloading.
 */
@Composable
fun LevelWordsScreen(navController: NavController, level: String) {
    val app = AppContainer.instance
    // A null list means still loading and shows the spinner. An empty list means the level has no
    // words.
    var words by remember(level) { mutableStateOf<List<Word>?>(null) }
    var progress by remember(level) { mutableStateOf<List<GuestWordProgress>>(emptyList()) }
    var grouped by remember(level) { mutableStateOf<Map<MasteryFilter, List<Long>>>(emptyMap()) }
    var filter by remember(level) { mutableStateOf(MasteryFilter.ALL) }

    LaunchedEffect(level) {
        val repo = app.wordRepository
        // The limit is the level's word count, so the whole level loads. It is raised to at least
        // 1, so a level with zero words still passes a positive limit.
        val all = repo.getWordsByLevel(level, limit = repo.getWordCountByLevel(level).coerceAtLeast(1))
        val p = repo.getProgressByLevel(level)
        // The groups map each filter to word ids, using the level's progress and the ids whose
        // last verdict was wrong.
        grouped = MasteryBucketing.group(all.map { it.id }, p, app.metricsStore.lastVerdictWrongContentIds())
        progress = p
        // Words are assigned last, so the spinner stays until the groups and progress are already
        // set.
        words = all
    }

    // A filter with no entry in the map yields an empty list.
    val ids = grouped[filter].orEmpty()
    // The group's order is kept, and ids with no loaded word are dropped.
    val shown = remember(words, ids) {
        val byId = words.orEmpty().associateBy { it.id }
        ids.mapNotNull { byId[it] }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$level 词汇", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        if (words == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        Column(Modifier.fillMaxSize().padding(padding)) {
            val options = MasteryFilter.displayOrder
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                // Tapping a chip sets the filter, which re-reads the group ids and rebuilds the
                // shown list.
                items(options.size) { i ->
                    MasteryFilterItem(options, filter, { filter = it }, grouped)(this, i)
                }
            }
            filter.hint?.let {
                Text(it, modifier = Modifier.padding(horizontal = AppSpacing.base), style = AppFont.caption, color = AppColors.textPlaceholder)
            }
            if (shown.isNotEmpty()) {
                // The study order is taken from the group's ids and cut to STUDY_BATCH. A group of
                // 35 sends the first 20 in study order.
                Button(
                    onClick = {
                        val order = MasteryBucketing.studyOrder(ids, progress).take(STUDY_BATCH)
                        navController.navigate(Screen.StudyWords.createRoute(order))
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                ) { Text("学这一组（最多 $STUDY_BATCH 个）") }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = AppSpacing.base),
            ) {
                // Rows are keyed by word id, so rows keep their identity when the filter changes
                // the list.
                items(
                    count = shown.size,
                    key = ItemKeyFunction({ w: Word -> w.id }, shown),
                    contentType = ItemContentTypeFunction(DefaultItemKey, shown),
                ) { i ->
                    WordItemContent(shown, navController) {}(this, i)
                }
                // An empty group shows the hint instead of rows, and the study button above is
                // hidden.
                if (shown.isEmpty()) item { EmptyHint("这一组没有词。") }
            }
        }
    }
}

/**
 * The cap on words per study session started from this screen. It is also shown in the button
 * label.
 */
private const val STUDY_BATCH = 20
