/*
 * Mistake review: the words answered wrong most often, filtered by JLPT level and by whether they
 * have recovered. A row opens the word; the button practises the listed words as a study session.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.repository.MistakeEntry
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Loads the ranked mistake list once, then filters it in memory on each recomposition by level and
 * by status. The practice button and the rows both read the same filtered list, so the button
 * always practises exactly the words on screen.
 */
@Composable
fun MistakeReviewScreen(navController: NavController) {
    val app = AppContainer.instance
    // Kept as MutableState holders rather than delegated vars, so the same state objects can be
    // handed to LevelItemContent and EntryItemContent below.
    val entries = remember { mutableStateOf<List<MistakeEntry>>(emptyList()) }
    val levelFilter = remember { mutableStateOf<String?>(null) }
    // Starts on ACTIVE, so recovered words stay hidden until the learner picks another status
    // chip.
    var statusFilter by remember { mutableStateOf(MistakeStatusFilter.ACTIVE) }
    var isLoading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the load runs once each time the screen enters composition. The list is
    // not refreshed while the screen stays open.
    LaunchedEffect(Unit) {
        // runCatching turns any exception from the repository into the failure branch. On failure,
        // entries stay empty and loadFailed selects the error message below.
        runCatching { app.wordRepository.getMistakeWordsRanked() }
            .onSuccess { entries.value = it }
            .onFailure { loadFailed = true }
        // Runs after either branch, so the loading state always gives way to the list, the empty
        // message or the error.
        isLoading = false
    }
    // Level chips come only from levels present in the loaded data, deduplicated and sorted. For
    // example, entries at N3, N5 and N3 give the chips N3 and N5.
    val levels = entries.value.map { it.word.jlptLevel }.distinct().sorted()
    // Both conditions must hold. A null level keeps every level, and the status filter keeps all
    // entries, only unrecovered ones or only recovered ones. For example, level N4 with ACTIVE
    // keeps an N4 word whose isRecovered is false and drops an N4 word that has recovered.
    val visible = entries.value.filter { e ->
        (levelFilter.value == null || e.word.jlptLevel == levelFilter.value) &&
            when (statusFilter) {
                MistakeStatusFilter.ALL -> true
                MistakeStatusFilter.ACTIVE -> !e.isRecovered
                MistakeStatusFilter.RECOVERED -> e.isRecovered
            }
    }
    Scaffold(topBar = { StudyTopBar("错词专攻", onBack = { navController.popBackStack() }) }) { padding ->
        when {
            // Order matters here: failure is tested before emptiness, because a failed load also
            // leaves entries empty and would otherwise show the "no mistakes" message.
            isLoading -> StudyLoading(padding)
            loadFailed -> StudyEmpty("错词加载失败", { navController.popBackStack() }, padding)
            // Emptiness is tested on the unfiltered list. When only the filters exclude every
            // entry, the chips stay visible above an empty list with no practice button.
            entries.value.isEmpty() -> StudyEmpty("还没有错词，继续保持", { navController.popBackStack() }, padding)
            else -> Column(Modifier.fillMaxSize().padding(padding)) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                ) {
                    // One chip per status value, in declaration order. A tap only sets
                    // statusFilter, and the recomposition refilters visible.
                    MistakeStatusFilter.entries.forEach { f ->
                        FilterChip(selected = statusFilter == f, onClick = { statusFilter = f }, label = { Text(f.label) })
                    }
                }
                LazyRow(
                    Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base, vertical = AppSpacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                ) {
                    // The 全部 chip counts every loaded entry whatever the status filter, and a tap
                    // clears the level filter back to null.
                    item {
                        FilterChipButton(
                            label = "全部",
                            count = entries.value.size,
                            selected = levelFilter.value == null,
                            onClick = { levelFilter.value = null },
                        )
                    }
                    // LevelItemContent returns the content for one level chip. items(levels.size)
                    // calls it with the item scope and each index, so it must read the same levels
                    // list that is passed here.
                    val levelContent = LevelItemContent(levels, levelFilter, entries)
                    items(levels.size) { index -> levelContent(this, index) }
                }
                // Skipped when the filters leave nothing, so the study route is never opened with
                // an empty id list.
                if (visible.isNotEmpty()) {
                    // The ids keep the order of the filtered list, which is the order the
                    // repository ranked them in.
                    GradientButton(
                        "练习这 ${visible.size} 个词",
                        onClick = { navController.navigate(Screen.StudyWords.createRoute(visible.map { it.word.id })) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                    )
                }
                // Built from the same visible list the count above used, so row indices and the
                // button's count agree.
                val entryContent = EntryItemContent(visible, navController, levelFilter)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(visible.size) { index -> entryContent(this, index) }
                }
            }
        }
    }
}

/** One mistake row: headword, meaning, the wrong-answer count and, when asked, the level badge. */
@Composable
internal fun MistakeRow(entry: MistakeEntry, showLevelBadge: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area covers the padded space as well as the
    // text.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        // weight(1f) lets the text take the remaining width, which pushes the badge and the count
        // to the end of the row.
        Column(Modifier.weight(1f)) {
            // Words without kanji fall back to their kana.
            Text(entry.word.kanji ?: entry.word.kana, style = AppFont.jpBody, color = MaterialTheme.colorScheme.onSurface)
            Text(entry.word.primaryMeaning, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (showLevelBadge) {
            Text(
                JLPTLevel.displayName(entry.word.jlptLevel),
                style = AppFont.badge,
                color = Color.White,
                modifier = Modifier.clip(RoundedCornerShape(AppRadius.full))
                    .background(AppColors.jlptColor(entry.word.jlptLevel))
                    .padding(horizontal = AppSpacing.sm),
            )
        }
        // A recovered entry shows 已恢复 in the success colour instead of its count. Otherwise an
        // incorrectCount of 3 shows 错 3 次 in the again colour.
        Text(
            if (entry.isRecovered) "已恢复" else "错 ${entry.incorrectCount} 次",
            style = AppFont.caption,
            color = if (entry.isRecovered) AppColors.success else AppColors.rateAgain,
        )
    }
    // Emitted after the Row on each call, so every row brings its own separator.
    HorizontalDivider()
}

/** A filter chip that shows how many entries it would keep. */
@Composable
internal fun FilterChipButton(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // Label and count are joined with a space, for example 全部 12.
    FilterChip(selected = selected, onClick = onClick, label = { Text("$label $count") })
}
