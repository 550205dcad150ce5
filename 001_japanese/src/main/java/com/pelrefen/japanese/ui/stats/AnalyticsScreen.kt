/*
 * The data overview: mastered words, study days, the daily average and the target level's
 * progress with a finish estimate, then the last 14 days of words, answer accuracy per day, the
 * learned words by part of speech, and the hardest words. Everything is read once from the local
 * database into one AnalyticsSampleData.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.service.RetentionMetrics
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import java.time.LocalDate
import kotlin.math.ceil
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon

/**
 * There are six colors in the palette, assigned by rank. A seventh part of speech wraps back to
 * the first color (index 6 % 6 = 0).
 */
private val posColors = listOf(
    Color(0xFF3B82F6), Color(0xFF10B981), Color(0xFFF59E0B), Color(0xFF8B5CF6), Color(0xFFEF4444), Color(0xFF9CA3AF),
)

/**
 * Loads everything once in loadAnalytics, then renders either a spinner or the full scrollable
 * page from one AnalyticsSampleData.
 */
@Composable
fun AnalyticsScreen(navController: NavController) {
    // null stands for both "still loading" and "load failed".
    var data by remember { mutableStateOf<AnalyticsSampleData?>(null) }

    // Keyed on Unit, so the load runs once per entry into composition. Any exception is turned
    // into null by runCatching, so the spinner keeps showing after a failure.
    LaunchedEffect(Unit) { data = runCatching { loadAnalytics() }.getOrNull() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AnalyticsTitle() },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { AnalyticsBackIcon() } },
            )
        },
    ) { padding ->
        val d = data
        if (d == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Returns from the Scaffold content lambda only, so none of the cards below are built
            // until data exists.
            return@Scaffold
        }
        // The Scaffold padding goes before verticalScroll and AppSpacing.base after it. As a
        // result the inner spacing scrolls with the content, while the bar insets stay fixed.
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        Figure("已掌握", "${d.totalMastered}")
                        Figure("学习天数", "${d.studyDays}")
                        Figure("日均", "${d.avgWordsPerDay}")
                    }
                    // toInt truncates, so a progress of 0.456 shows as 45%.
                    Text("${d.currentLevel} 进度 ${(d.levelProgress * 100).toInt()}%", style = AppFont.body)
                    LinearProgressIndicator(progress = { d.levelProgress }, modifier = Modifier.fillMaxWidth())
                    // predictedDays is null when the daily average is 0, and then the estimate
                    // line is hidden.
                    d.predictedDays?.let {
                        Text("按目前速度约 $it 天学完", style = AppFont.caption, color = AppColors.textSecondary)
                    }
                }
            }
            AnalyticsCard("最近 14 天学习词数") {
                // Raising the maximum to at least 1 avoids dividing by zero when all 14 days are
                // 0.
                val max = (d.dailyWordCounts.maxOfOrNull { it.count } ?: 0).coerceAtLeast(1)
                Row(Modifier.fillMaxWidth().height(100.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Bottom) {
                    d.dailyWordCounts.forEach { day ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Bars scale to 70dp for the busiest day. With a maximum of 30, a day
                            // of 3 words gets 7dp, and a day of 0 still gets the 2dp minimum, so
                            // it stays visible.
                            Box(Modifier.width(12.dp).height((70f * day.count / max).dp.coerceAtLeast(2.dp))
                                .background(AppColors.primary, RoundedCornerShape(3.dp)))
                            // Only the day of the month is shown. The 14 days can cross a month
                            // boundary, e.g. 28, 29, 1, 2.
                            Text("${day.date.dayOfMonth}", style = AppFont.small, color = AppColors.textSecondary)
                        }
                    }
                }
            }
            AnalyticsCard("每日正确率") {
                // The placeholder and the forEach are independent; with an empty list only the
                // placeholder appears.
                if (d.accuracyTrend.isEmpty()) Text("还没有答题记录", style = AppFont.caption, color = AppColors.textSecondary)
                d.accuracyTrend.forEach { p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.date.toString(), style = AppFont.small, modifier = Modifier.width(90.dp))
                        // accuracy is a fraction from 0 to 1, used directly as bar progress and
                        // multiplied by 100 for the truncated percentage.
                        LinearProgressIndicator(progress = { p.accuracy }, modifier = Modifier.weight(1f))
                        Text(" ${(p.accuracy * 100).toInt()}%", style = AppFont.small)
                    }
                }
            }
            AnalyticsCard("词性分布") {
                // Rows follow the order and colors set in loadAnalytics.
                d.partOfSpeech.forEach { pos ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.width(10.dp).height(10.dp).background(pos.color, RoundedCornerShape(2.dp)))
                        Text("  ${pos.name}", style = AppFont.body, modifier = Modifier.weight(1f))
                        Text("${pos.count}", style = AppFont.body)
                    }
                }
            }
            AnalyticsCard("最难的词") {
                // Shown only when getMistakeWordsRanked returned nothing.
                if (d.hardWords.isEmpty()) Text("暂无错题", style = AppFont.caption, color = AppColors.textSecondary)
                d.hardWords.forEach { w ->
                    Row {
                        Column(Modifier.weight(1f)) {
                            Text(w.word, style = AppFont.jpBody)
                            Text(w.meaning, style = AppFont.caption, color = AppColors.textSecondary)
                        }
                        // The ease factor is shown with one decimal, e.g. 2.5 as "2.5".
                        Text("错 ${w.errorCount} 次 · EF ${"%.1f".format(w.easeFactor)}", style = AppFont.small)
                    }
                }
            }
        }
    }
}

/**
 * A titled card wrapper shared by the four lower sections; the content lays out in its spaced
 * column.
 */
@Composable
private fun AnalyticsCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Text(title, style = AppFont.titleMedium)
            content()
        }
    }
}

/**
 * One headline figure, with the value above its label.
 */
@Composable
private fun Figure(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = AppFont.stat, color = AppColors.primary)
        Text(label, style = AppFont.caption, color = AppColors.textSecondary)
    }
}

/**
 * Reads from the word repository, session recorder, settings preferences and metrics store, and
 * computes every figure before returning. Nothing is cached, so each call re-reads all sources.
 */
private suspend fun loadAnalytics(): AnalyticsSampleData {
    val app = AppContainer.instance
    val repo = app.wordRepository
    val progress = repo.getAllProgress()
    val dailyStats = app.sessionRecorder.getAllDailyStats()
    // Only days flagged with study activity count as study days.
    val studyDays = dailyStats.count { it.hasStudyActivity }
    val learned = repo.getTotalLearnedCount()
    // Integer division: 125 learned words over 4 study days gives 31. With no study days, the
    // average is 0.
    val avg = if (studyDays > 0) learned / studyDays else 0
    // Falls back to "N5" both when the key is missing and when the stored value is null.
    val level = app.prefs("settings").getString("jlpt_target", "N5") ?: "N5"
    val jlpt = JLPTLevel.fromCode(level)
    // The repository's word count for the level is used when positive. Otherwise the level's
    // newWordCount is used when the code parses, and 0 if it does not.
    val levelTotal = repo.getWordCountByLevel(level).takeIf { it > 0 } ?: jlpt?.newWordCount ?: 0
    val levelLearned = repo.getLearnedCountByLevel(level)
    // Clamped so that learning more words than the level total gives 0 remaining, never a negative
    // number.
    val remaining = (levelTotal - levelLearned).coerceAtLeast(0)

    // Lookups below use LocalDate.toString() (ISO yyyy-MM-dd), so stored dates must match that
    // form. With duplicate dates, associateBy keeps the last entry.
    val byDate = dailyStats.associateBy { it.date }
    val today = LocalDate.now()
    // 13 downTo 0 yields 14 days, oldest first and ending today.
    val daily = (13 downTo 0).map { back ->
        val date = today.minusDays(back.toLong())
        val s = byDate[date.toString()]
        // Each day's count is learned plus reviewed words; a day with no stats counts 0.
        DailyWordCount(date, (s?.wordsLearned ?: 0) + (s?.wordsReviewed ?: 0))
    }
    // Sessions of the last 14 days, summed per day; days without answers are left out.
    val accuracy = app.sessionRecorder.getRecentSessions()
        .mapNotNull { s -> runCatching { LocalDate.parse(s.startedAt.take(10)) }.getOrNull()?.let { it to s } }
        .filter { (date, _) -> !date.isBefore(today.minusDays(13)) }
        .groupBy({ it.first }, { it.second })
        .mapNotNull { (date, sessions) ->
            val total = sessions.sumOf { it.correctCount + it.incorrectCount }
            // A session's date is the first 10 characters of startedAt, and sessions whose date
            // does not parse are dropped. Dates from today minus 13 days onward are kept. For one
            // day with sessions of 8/2 and 4/6 correct/incorrect, the total is 20 and the accuracy
            // is 12/20 = 0.6.
            if (total == 0) null else AccuracyPoint(date, sessions.sumOf { it.correctCount }.toFloat() / total)
        }
        .sortedBy { it.date }

    // Every progress entry whose status is anything but "new" counts as learned for the
    // part-of-speech chart.
    val learnedWords = repo.getWordsByIds(progress.filter { it.status != "new" }.map { it.wordId })
    // Counts are taken per key and turned into pairs, then ordered by PairCountComparatorFirst.
    // Each pair gets a palette color by its position after sorting.
    val pos = PartOfSpeechGrouping(learnedWords).eachCount().toList()
        .sortedWith(PairCountComparatorFirst())
        .mapIndexed { i, (name, count) -> PartOfSpeechStat(name, count, posColors[i % posColors.size]) }
    // Indexes progress by word id, so each hard word's ease factor is found without scanning the
    // list.
    val progressById = progress.associateBy { it.wordId }
    // Up to 10 ranked mistake words. Kanji is shown when present, otherwise kana, and the ease
    // defaults to 2.5 when the word has no progress entry.
    val hard = repo.getMistakeWordsRanked(10).map { e ->
        HardWord(
            word = e.word.kanji ?: e.word.kana,
            meaning = e.word.primaryMeaning,
            easeFactor = (progressById[e.word.id]?.easeFactor ?: 2.5).toFloat(),
            errorCount = e.incorrectCount,
        )
    }

    // totalMastered comes from RetentionMetrics.solidCount, not from the learned count used for
    // the average, so the two figures can differ. Level progress is clamped to 0..1 and is 0 when
    // the level total is 0.
    return AnalyticsSampleData(
        totalMastered = RetentionMetrics.solidCount(progress, app.metricsStore.lastVerdictWrongContentIds()),
        studyDays = studyDays,
        avgWordsPerDay = avg,
        currentLevel = level,
        levelProgress = if (levelTotal > 0) (levelLearned.toFloat() / levelTotal).coerceIn(0f, 1f) else 0f,
        predictedDays = if (avg > 0) ceil(remaining.toDouble() / avg).toInt() else null,
        dailyWordCounts = daily,
        accuracyTrend = accuracy,
        partOfSpeech = pos,
        hardWords = hard,
    )
}

/**
 * Supplies the analytics screen's fixed top-bar pieces: a heading-styled title and a back-arrow
 * icon.
 */
/**
 * AppFont.heading keeps this title consistent with other headings.
 */
@Composable
private fun AnalyticsTitle() { Text("数据分析", style = AppFont.heading) }

/**
 * 返回 is the icon's content description for screen readers.
 */
@Composable
private fun AnalyticsBackIcon() { Icon(Icons.Filled.ArrowBack, "返回") }
