/*
 * One dictionary word (route word/{id}, also opened through LocalOpenWordDetail): headword with
 * reading and pitch accent, level and part of speech, all meanings, the Chinese-trap note and the
 * memory hook, the examples (each word in them can be tapped to look it up), the related words,
 * and actions to play the audio, favourite the word, add it to a word list, watch the stroke order,
 * open the word network, report an error (纠错) and shadow-read an example.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.report.ContentReportTarget
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.ui.components.AddToListSheet
import com.pelrefen.japanese.ui.components.MemoryHookBox
import com.pelrefen.japanese.ui.components.PitchAccentView
import com.pelrefen.japanese.ui.components.StrokeAnimationSheet
import com.pelrefen.japanese.ui.components.TappableSentenceContainer
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.report.ContentReportSheet
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch

/**
 * The screen loads the word's detail and favourite flag once per wordId, then draws a scrolling
 * page from that WordDetail. The favourite, list, stroke and report actions each use their own
 * flag or coroutine.
 */
@Composable
fun WordDetailScreen(navController: NavController, wordId: Long) {
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    // These three are keyed on wordId, so going to a related word resets them and shows the
    // spinner again.
    var loaded by remember(wordId) { mutableStateOf(false) }
    var detail by remember(wordId) { mutableStateOf<WordDetail?>(null) }
    var isFavorite by remember(wordId) { mutableStateOf(false) }
    // These sheet flags are plain remember without a key.
    var showAddToList by remember { mutableStateOf(false) }
    var showStrokes by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }

    // The detail is loaded first, then the progress row. A word with no progress row counts as not
    // a favourite. loaded is set only after both, which lets the content tell "still loading"
    // apart from "not found".
    LaunchedEffect(wordId) {
        detail = app.wordRepository.getWordDetail(wordId)
        isFavorite = app.wordRepository.getProgress(wordId)?.isFavorite == true
        loaded = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.word?.let { it.kanji ?: it.kana } ?: "", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    val word = detail?.word ?: return@TopAppBar
                    IconButton(onClick = {
                        scope.launch {
                            // After toggling, the flag is read back from the stored progress
                            // instead of being flipped locally, so the star always matches what
                            // the repository holds.
                            app.wordRepository.toggleFavorite(word.id)
                            isFavorite = app.wordRepository.getProgress(word.id)?.isFavorite == true
                        }
                    }) {
                        Icon(
                            if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = if (isFavorite) "取消收藏" else "收藏",
                            tint = if (isFavorite) AppColors.warning else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    IconButton(onClick = { showAddToList = true }) {
                        Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = "加入词单")
                    }
                    IconButton(onClick = { navController.navigate(Screen.WordNetwork.createRoute(word.id)) }) {
                        Icon(Icons.Filled.Hub, contentDescription = "词汇网络")
                    }
                    IconButton(onClick = { reporting = true }) {
                        // This only raises the flag. The report sheet at the end of this function
                        // is built from the loaded detail.
                        Icon(Icons.Filled.Feedback, "纠错", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                },
            )
        },
    ) { padding ->
        val d = detail
        // With no detail, the page shows a spinner while loading; once loading has finished with a
        // null result, it shows the not-found hint.
        if (d == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (loaded) EmptyHint("找不到这个词。") else CircularProgressIndicator()
            }
            return@Scaffold
        }
        val word = d.word
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                // The headword is the kanji when present, otherwise the kana. The kana and romaji
                // are stacked beside it.
                Text(word.kanji ?: word.kana, style = AppFont.jpTitle)
                Spacer(Modifier.width(AppSpacing.md))
                Column(Modifier.weight(1f)) {
                    Text(word.kana, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(word.romaji, style = AppFont.caption, color = AppColors.textPlaceholder)
                }
                // Any exception from playWord is caught by runCatching and dropped, so a failed
                // playback leaves the screen unchanged.
                IconButton(onClick = { scope.launch { runCatching { app.audioService.playWord(word) } } }) {
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "发音", tint = AppColors.primary)
                }
                // The stroke-order button appears only for a non-blank kanji; the sheet below also
                // requires the kanji to be non-null.
                if (!word.kanji.isNullOrBlank()) {
                    IconButton(onClick = { showStrokes = true }) {
                        Icon(Icons.Filled.Brush, contentDescription = "笔顺", tint = AppColors.primary)
                    }
                }
            }
            PitchAccentView(word.id, word.kana)
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                Pill(JLPTLevel.displayName(word.jlptLevel), AppColors.jlptColor(word.jlptLevel))
                // The part-of-speech pill is left out when the field is blank.
                if (word.partOfSpeech.isNotBlank()) Pill(word.partOfSpeech, AppColors.textSecondary)
            }

            SectionTitle("释义")
            // Meanings are numbered from 1 in sortOrder. For example, a meaning "吃" with part of
            // speech "动词" reads "1. 吃（动词）".
            val meanings = d.meanings.sortedBy { it.sortOrder }
            // When there are no meaning rows, the word's primaryMeaning is shown instead, so the
            // section is never empty.
            if (meanings.isEmpty()) {
                Text(word.primaryMeaning, style = AppFont.body)
            } else {
                meanings.forEachIndexed { i, m ->
                    Text("${i + 1}. ${m.meaning}" + (m.partOfSpeech?.let { "（$it）" } ?: ""), style = AppFont.body)
                    // A Japanese gloss is added under a meaning only when it is non-blank.
                    m.meaningJa?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = AppFont.jpKana, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }

            // The trap note and the memory hook each appear only when their text is non-blank.
            word.chineseTrap?.takeIf { it.isNotBlank() }?.let {
                Surface(shape = RoundedCornerShape(AppRadius.sm), color = AppColors.trapBg) {
                    Text("中文陷阱：$it", modifier = Modifier.padding(AppSpacing.md), color = AppColors.trapText, style = AppFont.caption)
                }
            }
            word.memoryHook?.takeIf { it.isNotBlank() }?.let { MemoryHookBox(it) }

            if (d.examples.isNotEmpty()) {
                SectionTitle("例句（点词查释义）")
                // Examples are shown in sortOrder. Each one has its own audio action, and a
                // shadow-reading link that carries both the word id and the example id.
                d.examples.sortedBy { it.sortOrder }.forEach { ex ->
                    TappableSentenceContainer(
                        sentence = ex.sentenceJa,
                        sentenceKana = ex.sentenceKana,
                        sentenceZh = ex.sentenceZh,
                        audioAction = { scope.launch { runCatching { app.audioService.playExample(ex) } } },
                    )
                    // This pushes the ShadowReadingExample route with the current word's id and
                    // this example's id.
                    TextButton(onClick = { navController.navigate(Screen.ShadowReadingExample.createRoute(word.id, ex.id)) }) { Text("跟读这句") }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
                }
            }

            if (d.relatedWords.isNotEmpty()) {
                SectionTitle("相关词")
                // Relations are turned into a map from related word id to relation type. If two
                // relations name the same word, the later one wins.
                val typeById = d.relations.associate { it.relatedWordId to it.relationType }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    d.relatedWords.forEach { rw ->
                        Surface(
                            modifier = Modifier.clickable { navController.navigate(Screen.WordDetail.createRoute(rw.id)) },
                            shape = RoundedCornerShape(AppRadius.sm),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            Column(Modifier.padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm)) {
                                Text(rw.kanji ?: rw.kana, style = AppFont.jpBody)
                                // The caption is "type · meaning". A related word with no matching
                                // relation shows only its meaning.
                                Text(
                                    (typeById[rw.id]?.let { "$it · " } ?: "") + rw.primaryMeaning,
                                    style = AppFont.caption,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
            // The spacer adds extra space at the bottom so the last example or related word can
            // scroll clear of the screen edge.
            Spacer(Modifier.fillMaxWidth().padding(bottom = AppSpacing.xxxl))
        }
    }

    // Both sheets draw only their content, so they sit inside a bottom sheet (the list sheet draws its own handle).
    if (showAddToList) ModalBottomSheet(onDismissRequest = { showAddToList = false }, dragHandle = null) {
        // The sheet is given the route's wordId rather than the loaded word, so it can open before
        // the detail has loaded.
        AddToListSheet(wordId = wordId, onDismiss = { showAddToList = false })
    }
    // The kanji is read from the loaded detail, so the stroke sheet cannot open until the word is
    // loaded and has a kanji.
    val kanji = detail?.word?.kanji
    if (showStrokes && kanji != null) ModalBottomSheet(onDismissRequest = { showStrokes = false }) {
        StrokeAnimationSheet(kanji = kanji, onDismiss = { showStrokes = false })
    }
    val d = detail
    if (reporting && d != null) {
        val w = d.word
        // Examples are passed in sortOrder as (Japanese, Chinese) pairs. The first pair also fills
        // the target's example fields, which stay null when there are no examples.
        val examples = d.examples.sortedBy { it.sortOrder }.map { it.sentenceJa to it.sentenceZh }
        ContentReportSheet(
            target = ContentReportTarget.Word(
                w.id, w.kanji ?: w.kana, w.primaryMeaning, w.jlptLevel, w.kana, w.kana,
                examples.firstOrNull()?.first, examples.firstOrNull()?.second,
            ),
            onDismiss = { reporting = false },
            examples = examples,
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The top padding separates each section heading from the content above it.
    Text(text, style = AppFont.heading, modifier = Modifier.padding(top = AppSpacing.sm))
}

@Composable
private fun Pill(text: String, color: androidx.compose.ui.graphics.Color) {
    // The background is the given colour at 12% alpha, while the text uses the full colour, so a
    // pill keeps the hue of its level or part of speech.
    Surface(shape = RoundedCornerShape(AppRadius.full), color = color.copy(alpha = 0.12f)) {
        Text(text, modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = 3.dp), style = AppFont.badge, color = color)
    }
}
