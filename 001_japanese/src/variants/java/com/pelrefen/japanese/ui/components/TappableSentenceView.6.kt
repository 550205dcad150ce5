/*
 * Renders a Japanese sentence as a wrapping row of tappable units, each optionally topped with
 * furigana, and shows a bottom sheet with the dictionary lookup for the unit tapped. The sentence
 * is first cut into word tokens with the JDK's Japanese word BreakIterator, then FuriganaAligner's
 * reading segments are merged with those token edges to form tap units; when alignment gives
 * nothing usable, every token becomes its own unit without readings. The composable remembers that
 * layout per sentence and furigana pair, and keeps the selected text, lookup result, loading flag
 * and sheet visibility as state written by the tap handler and read by the sheet.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.data.listen.RubySegment
import com.pelrefen.japanese.service.DeinflectOrigin
import com.pelrefen.japanese.service.FuriganaAligner
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import com.pelrefen.japanese.ui.theme.AppTypography
import java.text.BreakIterator
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * start is the character offset of text within the sentence; isPunct marks tokens made wholly of
 * whitespace or listed punctuation, and leftover runs outside the iterator's boundaries.
 */
private class SentenceToken(
    val text: String,
    val start: Int,
    val isPunct: Boolean,
)

/**
 * cells are what JapaneseFuriganaText draws, either whole ruby segments or single unannotated
 * characters; text joins the unit's tokens, and dictionaryStart is the sentence offset of its
 * first token, handed to the lookup.
 */
private class FuriganaTapUnit(
    val cells: List<RubySegment>,
    val text: String,
    val dictionaryStart: Int,
    val isPunct: Boolean,
) {
    val hasRuby: Boolean get() = cells.any { it.ruby != null }
}

/** Tappable units of a sentence and whether any of them carries furigana. */
private class FuriganaLayout(
    val units: List<FuriganaTapUnit>,
    val hasRuby: Boolean,
)

/** Japanese sentence view with furigana alignment and tap-to-lookup */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TappableSentenceContainer(
    sentence: String,
    furigana: String,
    furiganaVisible: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    /**
     * Resolved once per context so recomposition does not look the container up again.
     */
    val app = remember(context) { context.appContainer() }
    var selectedToken by remember { mutableStateOf("") }
    var lookupResult by remember { mutableStateOf<WordLookupResult>(WordLookupResult.NotFound()) }
    var isLoading by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }
    var lookupSeq by remember { mutableStateOf(0) }

    /**
     * Keyed on both inputs, so tokenizing and alignment rerun only when the sentence or its
     * reading changes.
     */
    val layout = remember(sentence, furigana) {
        buildFuriganaLayout(sentence, furigana)
    }
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState()

    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalArrangement = if (furiganaVisible && layout.hasRuby) {
            // Text baseline moves down as ruby grows; row gap inflates line height so ruby does not overlap
            // the previous sentence line.
            Arrangement.spacedBy(AppSpacing.sm)
        } else {
            Arrangement.spacedBy(AppSpacing.xs)
        }
    ) {
        layout.units.forEach { unit ->
            val base = unit.text

            if (base.isNotEmpty()) {
                // The result is reset to NotFound and loading set before the coroutine starts, so
                // the sheet opens in a loading state rather than showing the previous word; the
                // coroutine then, unless a later tap has started another lookup, stores the result
                // and clears the flag in that order.
                val handleClick: () -> Unit = {
                    selectedToken = unit.text
                    lookupResult = WordLookupResult.NotFound()
                    isLoading = true
                    showSheet = true
                    val seq = ++lookupSeq

                    scope.launch {
                        val result = app.wordLookupService.lookup(unit.text, sentence, unit.dictionaryStart)
                        if (seq == lookupSeq) {
                            lookupResult = result
                            isLoading = false
                        }
                    }
                }
                // Punctuation units are drawn with no reading and furigana forced off, but stay
                // tappable and go through the same lookup.
                if (unit.isPunct) {
                    JapaneseFuriganaText(
                        kanji = base,
                        reading = null,
                        furiganaSize = 0f,
                        furiganaVisible = false,
                        onClick = handleClick,
                        modifier = Modifier
                    )
                } else {
                    JapaneseFuriganaText(
                        kanji = base,
                        reading = unit.cells,
                        furiganaVisible = furiganaVisible,
                        onClick = handleClick,
                        modifier = Modifier
                    )
                }
            }
        }
    }

    // Word detail bottom sheet
    if (showSheet) {
        // Dismissing only hides the sheet; the selected token and last result stay in state until
        // the next tap overwrites them.
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            WordDetailSheetContent(
                selectedToken = selectedToken,
                lookupResult = lookupResult,
                isLoading = isLoading,
            )
        }
    }
}

/**
 * Pill label telling how a lookup matched: a direct entry, a MeCab-inferred fallback shown in the
 * error color, or a reverse-deinflected match that names its base form.
 */
@Composable
private fun OriginBadge(origin: DeinflectOrigin, dictionaryWord: String) {
    Surface(
        shape = RoundedCornerShape(AppRadius.full),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        when (origin) {
            DeinflectOrigin.Direct -> {
                Text(
                    "原词条", style = AppTypography.Caption,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
            DeinflectOrigin.Fallback -> {
                Text(
                    "MeCab 推断", style = AppTypography.Caption,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
            is DeinflectOrigin.ReverseDeinflect -> {
                Text(
                    "原型 → ${origin.baseForm}", style = AppTypography.Caption,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
        }
    }
}

private fun tokenizeJapaneseSentence(sentence: String): List<SentenceToken> {
    val tokens = ArrayList<SentenceToken>()
    // Word boundaries come from the JDK rules for Locale.JAPANESE, so unit edges follow its
    // segmentation, not the furigana.
    val boundaries = BreakIterator.getWordInstance(Locale.JAPANESE)
    boundaries.setText(sentence)
    var pos = 0
    var start = boundaries.first()
    var end = boundaries.next()

    while (end != BreakIterator.DONE) {
        if (pos < start) {
            addSentenceToken(tokens, sentence.substring(pos, start), pos, isPunct = true)
        }
        val token = sentence.substring(start, end)
        // A token counts as punctuation only when every character is whitespace or in this set;
        // since ー is listed, a run of only long-vowel marks is punctuation while ラーメン is not.
        val isPunct = token.all { it.isWhitespace() || it in "。、！？「」『』（）()…ー〜・,.!?;:" }
        addSentenceToken(tokens, token, start, isPunct)
        pos = end
        start = end
        end = boundaries.next()
    }

    // Any text after the last boundary is kept as a punctuation token so no characters are lost.
    if (pos < sentence.length) {
        addSentenceToken(tokens, sentence.substring(pos), pos, isPunct = true)
    }

    return tokens.filterNot { it.text.isBlank() }
}

private fun addSentenceToken(
    list: MutableList<SentenceToken>,
    text: String,
    start: Int,
    isPunct: Boolean,
) {
    // Whitespace-only runs never become tokens, so token offsets can skip over gaps in the
    // sentence.
    if (text.isBlank()) return
    list.add(SentenceToken(text, start, isPunct))
}

/** 按词边界与假名↔汉字一致性对齐 furigana */
private fun buildFuriganaLayout(sentence: String, kana: String): FuriganaLayout {
    val tokens = tokenizeJapaneseSentence(sentence)
    if (tokens.isEmpty()) return FuriganaLayout(emptyList(), false)

    // A null alignment falls back to the plain layout with one unit per token and no readings.
    val segments =
        FuriganaAligner.segments(sentence, kana) ?: return buildFuriganaLayoutPlain(tokens)

    // Every token start and end offset; only these positions may become unit edges.
    val boundaries = (tokens.flatMap { listOf(it.start, it.start + it.text.length) }).toSet()
    // Segment edges that land on token edges, sorted; a unit spans one cut to the next, so a ruby
    // segment crossing a word edge merges those tokens. Example: tokens 日本 (0–2) and 語 (2–3) with
    // one segment 日本語 (0–3) give boundaries {0,2,3}, cuts [0,3], and a single unit 日本語 with
    // dictionaryStart 0.
    val cuts = segments
        .flatMap { listOf(it.start, it.end) }
        .filter { it in boundaries }
        .distinct()
        .sorted()
    // Fewer than two cuts leave no window to build a unit from.
    if (cuts.size < 2) return buildFuriganaLayoutPlain(tokens)

    val units = ArrayList<FuriganaTapUnit>()
    for (i in 0 until cuts.size - 1) {
        val wStart = cuts[i]
        val wEnd = cuts[i + 1]
        // Only tokens lying wholly inside the window are kept; a token straddling a cut belongs to
        // no unit.
        val tokHere = tokens.filter { it.start >= wStart && it.start + it.text.length <= wEnd }
        if (tokHere.isEmpty()) continue
        val baseHere = tokHere.first()

        // Segments wholly inside the window; a ruby segment stays whole so its reading spans all
        // its characters, while other segments split into one plain cell per character.
        val cells = segments
            .filter { it.start >= wStart && it.end <= wEnd }
            .flatMap { seg ->
                if (seg.ruby != null) {
                    listOf(seg.rubySegment)
                } else {
                    seg.base.map { RubySegment.of(it.toString(), null) }
                }
            }
        // Windows that no segment fits inside produce no unit.
        if (cells.isEmpty()) continue

        units += FuriganaTapUnit(
            cells = cells,
            text = tokHere.joinToString("") { it.text },
            dictionaryStart = baseHere.start,
            isPunct = tokHere.all { it.isPunct },
        )
    }

    if (units.isEmpty()) return buildFuriganaLayoutPlain(tokens)
    return FuriganaLayout(units = units, hasRuby = units.any { it.hasRuby })
}

/**
 * One unit per token, with one unannotated cell per character and the token's own offset for
 * lookup.
 */
private fun buildFuriganaLayoutPlain(tokens: List<SentenceToken>): FuriganaLayout {
    val units = tokens.map { tok ->
        FuriganaTapUnit(
            cells = tok.text.map { RubySegment.of(it.toString(), null) },
            text = tok.text,
            dictionaryStart = tok.start,
            isPunct = tok.isPunct,
        )
    }
    return FuriganaLayout(units = units, hasRuby = units.any { it.hasRuby })
}
