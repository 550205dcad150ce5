/*
 * Shows learning statistics for the user's word progress. A single LaunchedEffect reads all
 * progress records and their words from the repository, derives five summaries and stores them as
 * one LearningAnalyticsData state, and a spinner shows until that state exists. SectionCard draws
 * each labelled count list as bars scaled to the list's largest count, using BarRow for each row.
 * JlptRadarCard draws one learned/total bar per JLPT level. Data moves one way only: repository,
 * then derived lists, then state, then cards.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LearningAnalyticsScreen(navController: NavController) {
    val context = LocalPlatformContext.current
    // The container is looked up again only when the platform context changes, not on every
    // recomposition.
    val app = remember(context) { AppContainer.instance }
    var data by remember { mutableStateOf<LearningAnalyticsData?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the effect runs once when the screen enters composition. Recompositions do
    // not reload the figures, so they stay as loaded while the screen is shown.
    LaunchedEffect(Unit) {
        isLoading = true
        val allProgress = app.wordRepository.getAllProgress()
        // Words are fetched in one batch and indexed by id. Progress rows whose word is missing
        // from this map are skipped by the trap and weak part-of-speech lists below.
        val wordsById = app.wordRepository.getWordsByIds(allProgress.map { it.wordId }).associateBy { it.id }
        val traps = allProgress
            .filter { it.incorrectCount > 0 }
            .mapNotNull { progress ->
                val word = wordsById[progress.wordId] ?: return@mapNotNull null
                // A word counts as a trap only if it has a non-blank chineseTrap and at least one
                // wrong answer. Its label prefers kanji over kana. Example: wrong counts 5, 2 and
                // 9 give the order 9, 5, 2, and only the ten highest are kept.
                val trap = word.chineseTrap?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                "${word.kanji ?: word.kana} · $trap" to progress.incorrectCount
            }
            .sortedByDescending { it.second }
            .take(10)

        // The five interval ranges cover every integer with no overlap, so each progress row is
        // counted exactly once. Zero or negative intervals fall under today, and 5 days falls in
        // 4-7.
        val intervalBuckets = listOf(
            "今日" to allProgress.count { it.intervalDays <= 0 },
            "1-3天" to allProgress.count { it.intervalDays in 1..3 },
            "4-7天" to allProgress.count { it.intervalDays in 4..7 },
            "8-14天" to allProgress.count { it.intervalDays in 8..14 },
            "15天+" to allProgress.count { it.intervalDays >= 15 },
        )
        // The ranges are half-open, so a boundary value goes to the higher bucket. For example,
        // 1.8 counts as 偏难 and 2.2 counts as 稳定.
        val easeBuckets = listOf(
            "困难 <1.8" to allProgress.count { it.easeFactor < 1.8 },
            "偏难 1.8-2.2" to allProgress.count { it.easeFactor >= 1.8 && it.easeFactor < 2.2 },
            "稳定 2.2-2.8" to allProgress.count { it.easeFactor >= 2.2 && it.easeFactor < 2.8 },
            "轻松 ≥2.8" to allProgress.count { it.easeFactor >= 2.8 },
        )
        // A word is weak only when its wrong answers strictly outnumber its right ones, so a tie
        // is not weak. Weak words are counted per part of speech, and the six largest groups are
        // kept.
        val weakPos = allProgress
            .filter { it.incorrectCount > it.correctCount }
            .mapNotNull { wordsById[it.wordId] }
            .groupingBy { it.partOfSpeech }
            .eachCount()
            .toList()
            .sortedByDescending { it.second }
            .take(6)
        // Each JLPT level makes two repository calls. The results are ordered as
        // JLPTLevel.entries.
        val radar = JLPTLevel.entries.map { level ->
            val learned = app.wordRepository.getLearnedCountByLevel(level.code)
            // If the repository reports no words for a level, the level's own newWordCount becomes
            // the denominator. This keeps a level with missing data from showing an empty total.
            val total = app.wordRepository.getWordCountByLevel(level.code).takeIf { it > 0 } ?: level.newWordCount
            Triple(level.code, learned, total)
        }

        // The data is assigned before the loading flag is cleared, so the content branch never
        // sees a null result after loading ends.
        data = LearningAnalyticsData(traps, intervalBuckets, easeBuckets, weakPos, radar)
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("学习洞察", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        val current = data
        // The state is copied into a local val so it can be smart-cast to non-null. The early
        // return keeps the card column from being built while data is absent.
        if (isLoading || current == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }

        // The Scaffold's inset padding is applied before verticalScroll, so it stays fixed.
        // AppSpacing.base is applied after the scroll, so it scrolls along with the cards.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.lg)
        ) {
            SectionCard(
                title = "中文陷阱 Top 10",
                items = current.trapItems,
                emptyText = "错题积累后将显示中文陷阱排行"
            )
            // No emptyText is passed here or for the ease card, because those bucket lists always
            // contain entries, even if every count is zero.
            SectionCard(title = "记忆间隔分布", items = current.intervalBuckets)
            SectionCard(title = "Ease Factor 分布", items = current.easeBuckets)
            SectionCard(title = "薄弱词性", items = current.weakPos, emptyText = "暂未发现明显薄弱词性")
            JlptRadarCard(items = current.jlptProgress)
            Spacer(Modifier.height(AppSpacing.xl))
        }
    }
}

@Composable
private fun SectionCard(
    title: String,
    items: List<Pair<String, Int>>,
    emptyText: String = "暂无数据"
) {
    Column {
        Text(title, style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(AppSpacing.md))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AppRadius.md),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
        ) {
            Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                // The maximum is kept at 1 or more, so BarRow never divides by zero. When every
                // count is 0, max is 1 and every bar gets the minimum width.
                val max = items.maxOfOrNull { it.second }?.coerceAtLeast(1) ?: 1
                if (items.isEmpty()) {
                    Box(Modifier.fillMaxWidth().height(72.dp), contentAlignment = Alignment.Center) {
                        Text(emptyText, style = AppFont.caption, color = AppColors.textPlaceholder)
                    }
                } else {
                    // Each BarRow shares the same max, so the bars in one card are comparable. The
                    // largest count fills the full width.
                    items.forEach { (label, value) ->
                        BarRow(label = label, value = value, max = max)
                    }
                }
            }
        }
    }
}

@Composable
private fun BarRow(label: String, value: Int, max: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f), style = AppFont.caption, color = MaterialTheme.colorScheme.onSurface)
            Text(value.toString(), style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold), color = AppColors.primary)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(7.dp)
                .background(AppColors.primary.copy(alpha = 0.12f), RoundedCornerShape(AppRadius.full))
        ) {
            // The width fraction is clamped to at least 0.02, so a zero count still shows a thin
            // sliver. Example: value 3 with max 12 gives a quarter-width bar.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((value.toFloat() / max).coerceIn(0.02f, 1f))
                    .background(AppColors.primary, RoundedCornerShape(AppRadius.full))
            )
        }
    }
}

@Composable
private fun JlptRadarCard(items: List<Triple<String, Int, Int>>) {
    Column {
        Text("JLPT 覆盖雷达", style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(AppSpacing.md))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AppRadius.md),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
        ) {
            Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
                items.forEach { (level, learned, total) ->
                    val progress = if (total > 0) learned.toFloat() / total else 0f
                    val color = AppColors.jlptColor(level)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Psychology, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(AppSpacing.sm))
                        Text(level, modifier = Modifier.width(38.dp), style = AppFont.body.copy(fontWeight = FontWeight.SemiBold))
                        Box(
                            Modifier
                                .weight(1f)
                                .height(8.dp)
                                .background(color.copy(alpha = 0.12f), RoundedCornerShape(AppRadius.full))
                        ) {
                            Box(
                                Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                                    .background(color, RoundedCornerShape(AppRadius.full))
                            )
                        }
                        Spacer(Modifier.width(AppSpacing.sm))
                        // The text shows the raw counts, so it can read above 100% while the bar
                        // stays capped.
                        Text("$learned/$total", style = AppFont.badge, color = Color(0xFF6B7280))
                    }
                }
            }
        }
    }
}
