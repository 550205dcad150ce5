/*
 * Renders a Japanese sentence as tappable words with optional furigana, an audio button and its
 * translation, and shows a tapped word's dictionary entry in a bottom sheet. The sentence and its
 * kana are turned into a list of pieces by buildFuriganaLayout. Each piece is drawn as plain text
 * or as a ruby token, and tapping one launches a coroutine that looks up the piece's dictionary
 * form through the container's word dictionary service. The tap handler writes selectedToken,
 * isLoading and lookupResult before setting showSheet. The sheet reads those values to show a
 * spinner, the entry, a not-found notice or the error message. parseTranslationString splits an
 * entry's translation into Chinese and English lines for the sheet.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.service.FuriganaAligner
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.listen.RubyFlowLayout
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Size in sp shared by ruby tokens and plain pieces, so the sentence keeps one text size whether
 * furigana is on or off.
 */
private const val FURIGANA_FONT_SIZE = 17

/**
 * audioAction is wired only to the music-note button and no playback state is kept here, so the
 * caller owns audio; sentenceZh is shown as given below the sentence.
 */
@Composable
fun TappableSentenceContainer(
    sentence: String,
    sentenceKana: String,
    sentenceZh: String,
    audioAction: () -> Unit,
) {
    val platformContext = LocalPlatformContext.current
    // The container is used only inside the tap handlers, to reach the dictionary service.
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()

    // Keyed on both strings, so the layout is rebuilt only when the sentence or its kana change,
    // not on each toggle or tap.
    val layout = remember(sentence, sentenceKana) {
        buildFuriganaLayout(sentence, sentenceKana)
    }

    // Selection state
    var selectedToken by remember { mutableStateOf("") }
    // Starts as NotFound, so the sheet's when has a matching branch even before any lookup has
    // finished.
    var lookupResult by remember { mutableStateOf<WordLookupResult>(WordLookupResult.NotFound()) }
    var isLoading by remember { mutableStateOf(false) }
    // Counts taps, so only the newest lookup writes its result.
    var lookupGeneration by remember { mutableStateOf(0) }
    var showSheet by remember { mutableStateOf(false) }
    // Furigana is shown by default.
    var showKana by remember { mutableStateOf(true) }
    // True when we have any reading to show (aligned or fallback).
    val hasKana = layout.hasRuby || FuriganaAligner.kanaLooksLikeSentence(sentence, sentenceKana)

    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                shape = RoundedCornerShape(AppRadius.sm),
            )
            .padding(AppSpacing.md),
    ) {
        // Sentence text (ruby) with trailing audio button (+ furigana toggle when the layout has ruby).
        Row(verticalAlignment = Alignment.Top) {
            RubyFlowLayout(
                modifier = Modifier.weight(1f),
                spaceWidth = 4.76.dp,
            ) {
                // Pieces are emitted in layout order, and each becomes one child of
                // RubyFlowLayout.
                layout.pieces.forEach { piece ->
                    when {
                        // Space pieces are matched first, so they never get a click handler or
                        // ruby annotation.
                        piece.isSpace -> {
                            Text(
                                text = piece.text,
                                style = androidx.compose.ui.text.TextStyle(fontFamily = SourceHanSerifFamily),
                                modifier = Modifier.padding(vertical = 4.dp),
                            )
                        }
                        // When showKana is off, ruby pieces fall through to the else branch and
                        // show their plain text, still tappable, so hiding furigana never removes
                        // lookups.
                        piece.ruby != null && showKana -> {
                            AnnotatedRubyToken(
                                ruby = piece.ruby,
                                annotation = piece.kana,
                                fontSize = FURIGANA_FONT_SIZE,
                                onClick = {
                                    scope.launch {
                                        // The token is stored before the lookup so the not-found
                                        // and error branches can show which word was tapped; the
                                        // lookup key is dictionaryForm, not the displayed text.
                                        val request = ++lookupGeneration
                                        selectedToken = piece.dictionaryForm
                                        isLoading = true
                                        // lookup suspends in the remembered scope; if the
                                        // composable leaves composition, that scope is cancelled
                                        // and the remaining writes and the sheet opening never
                                        // run.
                                        val result = app.wordDictionaryService.lookup(piece.dictionaryForm)
                                        if (request == lookupGeneration) {
                                            lookupResult = result
                                            isLoading = false
                                            // The sheet is opened only after the result is stored, so
                                            // it first appears with the finished result already in
                                            // place.
                                            showSheet = true
                                        }
                                    }
                                },
                                modifier = Modifier.padding(vertical = 4.dp),
                            )
                        }
                        else -> {
                            // Same tap flow as the ruby branch, duplicated here; a change to how
                            // lookups are handled must be made in both places.
                            Text(
                                text = piece.text,
                                fontSize = FURIGANA_FONT_SIZE.sp,
                                fontFamily = SourceHanSerifFamily,
                                lineHeight = 24.sp,
                                modifier = Modifier
                                    .padding(vertical = 4.dp)
                                    .clickable {
                                        scope.launch {
                                            val request = ++lookupGeneration
                                            selectedToken = piece.dictionaryForm
                                            isLoading = true
                                            val result = app.wordDictionaryService.lookup(piece.dictionaryForm)
                                            if (request == lookupGeneration) {
                                                lookupResult = result
                                                isLoading = false
                                                showSheet = true
                                            }
                                        }
                                    },
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.width(AppSpacing.sm))
            // The toggle sits inline only when some piece has ruby; when kana exists but nothing
            // aligned, the TextButton below the row takes its place, so exactly one toggle shows
            // whenever hasKana is true.
            if (hasKana && layout.hasRuby) {
                IconButton(
                    onClick = { showKana = !showKana },
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surface),
                ) {
                    // Tint and content description both follow showKana, exposing the on or off
                    // state visually and to accessibility services.
                    Icon(
                        painter = painterResource(Res.drawable.ic_translate),
                        contentDescription = if (showKana) "隐藏假名" else "显示假名",
                        tint = if (showKana) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.width(AppSpacing.xs))
            }
            // The audio button is always shown, whatever the kana state.
            IconButton(
                onClick = audioAction,
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_music_note),
                    contentDescription = "播放句子音频",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // Show/hide kana toggle when the layout has no ruby.
        if (hasKana && !layout.hasRuby) {
            TextButton(onClick = { showKana = !showKana }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(Res.drawable.ic_translate),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        if (showKana) "隐藏假名" else "显示假名",
                        style = AppFont.caption,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }

        // Fallback reading, shown when no piece carries ruby.
        if (hasKana && !layout.hasRuby && showKana) {
            Text(
                text = sentenceKana,
                style = AppFont.caption.copy(fontSize = 14.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Sentence translation
        Text(
            text = sentenceZh,
            style = AppFont.body.copy(fontSize = 15.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // The sheet is composed only while showSheet is true; dismissing it clears only that flag, and
    // lookupResult and selectedToken keep their last values until the next tap overwrites them.
    if (showSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = AppSpacing.lg, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Order matters: isLoading is checked before the result, so a stale result from an
                // earlier tap is not shown while a lookup is still marked as running.
                when {
                    isLoading -> {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }

                    lookupResult is WordLookupResult.Found -> {
                        // The explicit cast is needed because lookupResult is a delegated var,
                        // which Kotlin will not smart-cast.
                        val word = (lookupResult as WordLookupResult.Found).entry
                        val parsed = parseTranslationString(word.translation)
                        // The headword falls back to word when kanji is empty, as for a kana-only
                        // entry.
                        Text(
                            text = word.kanji.ifEmpty { word.word },
                            fontSize = 28.sp,
                            style = AppFont.serif,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        // The reading line appears only when it adds something: kanji is present
                        // and differs from word.
                        if (word.kanji.isNotEmpty() && word.word != word.kanji) {
                            Text(
                                text = word.word,
                                style = AppFont.caption.copy(fontSize = 15.sp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Either language block is skipped when its list is empty; several senses
                        // are joined with a full-width semicolon.
                        if (parsed.zh.isNotEmpty()) {
                            Text(
                                text = parsed.zh.joinToString("；"),
                                style = AppFont.body.copy(fontSize = 15.sp),
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        if (parsed.en.isNotEmpty()) {
                            Text(
                                text = parsed.en.joinToString("；"),
                                style = AppFont.caption.copy(fontSize = 14.sp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }

                    // A miss echoes the looked-up dictionary form, not the surface text the user
                    // tapped.
                    lookupResult is WordLookupResult.NotFound -> {
                        Text(selectedToken, fontSize = 24.sp, style = AppFont.serif, color = MaterialTheme.colorScheme.onSurface)
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                            Text("未找到词典结果", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.body.copy(fontSize = 15.sp))
                        }
                    }

                    lookupResult is WordLookupResult.Error -> {
                        Text(selectedToken, fontSize = 24.sp, style = AppFont.serif, color = MaterialTheme.colorScheme.onSurface)
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                            // The service's error message is shown as is, in the theme's error
                            // color.
                            Text((lookupResult as WordLookupResult.Error).message, color = MaterialTheme.colorScheme.error, style = AppFont.body.copy(fontSize = 15.sp))
                        }
                    }
                }
            }
        }
    }
}

/** Splits "zh: ..." and "en: ..." lines into Chinese and English parts; unlabeled text counts as Chinese. */
private fun parseTranslationString(raw: String): TranslatedStrings {
    // An empty translation gives two empty lists, so the Found sheet shows only the headword and
    // the reading.
    if (raw.isEmpty()) return TranslatedStrings(emptyList(), emptyList())
    val zhParts = mutableListOf<String>()
    val enParts = mutableListOf<String>()
    // Literal backslash-n pairs become real newlines first, so a raw value of zh: 猫, then
    // backslash and n, then en: cat splits into two lines and yields zh [猫] and en [cat].
    val lines = raw.replace("\\n", "\n").split('\n')
    for (line in lines) {
        val trimmed = line.trim()
        // Prefixes are case-sensitive and are checked after trimming; a line with neither prefix
        // is dropped whenever some other line is labeled.
        when {
            trimmed.startsWith("zh:") -> zhParts.add(trimmed.removePrefix("zh:").trim())
            trimmed.startsWith("en:") -> enParts.add(trimmed.removePrefix("en:").trim())
        }
    }
    // Only when no line was labeled does the whole raw string, untrimmed and unsplit, become the
    // single Chinese part.
    if (zhParts.isEmpty() && enParts.isEmpty()) {
        zhParts.add(raw)
    }
    return TranslatedStrings(zhParts, enParts)
}

/**
 * Holds the parsed parts in input order; either list may be empty, and the sheet skips an empty
 * one.
 */
private data class TranslatedStrings(val zh: List<String>, val en: List<String>)
