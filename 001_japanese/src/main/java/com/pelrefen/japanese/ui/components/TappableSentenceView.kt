/*
 * Renders a Japanese sentence as tappable words with optional furigana, an audio button, a kana
 * toggle and its translation, and shows a tapped word's dictionary entry in a bottom sheet. The
 * sentence is cut into word tokens (JDK word BreakIterator); buildFuriganaLayout joins tokens that
 * one dictionary word spans into a tap unit and gives each unit its ruby segments, taken from the
 * Kuromoji reading with the kana that the written form shares split off. Tapping a unit writes the
 * shared selection state through onTokenTapped, and the sheet reads it back for MiniWordSheet.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.listen.RubySegment
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.service.DeinflectOrigin
import com.pelrefen.japanese.service.ExternalLookupWord
import com.pelrefen.japanese.service.JapaneseParticle
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.listen.RubyText
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * audioAction is wired only to the speaker button, so the caller owns playback; sentenceZh is shown
 * as given below the sentence. The kana line toggle appears only when sentenceKana is not empty.
 */
@Composable
fun TappableSentenceContainer(
    sentence: String,
    sentenceKana: String,
    sentenceZh: String,
    audioAction: () -> Unit,
) {
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    val layout = remember(sentence) { buildFuriganaLayout(tokenizeJapaneseSentence(sentence)) }
    val selectedToken = remember { mutableStateOf("") }
    val lookupResult = remember { mutableStateOf<WordLookupResult?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val showSheet = remember { mutableStateOf(false) }
    // Furigana is shown by default.
    val showKana = remember { mutableStateOf(true) }

    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f), RoundedCornerShape(AppRadius.sm))
            .padding(AppSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
            ) {
                FuriganaUnits(layout, scope, selectedToken, lookupResult, isLoading, showSheet, showKana, app, sentence)
            }
            IconButton(onClick = audioAction, modifier = Modifier.size(32.dp)) { tappableSentencePlayIcon() }
        }
        if (sentenceKana.isNotEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable { showKana.value = !showKana.value },
            ) {
                KanaToggleIcon(showKana.value)
                Spacer(Modifier.width(AppSpacing.xs))
                KanaToggleLabel(showKana.value, sentenceKana)
            }
        }
        Text(
            text = sentenceZh,
            style = AppFont.body.copy(fontSize = 15.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Dismissing only hides the sheet; the token and result stay until the next tap overwrites them.
    if (showSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showSheet.value = false },
            sheetState = rememberModalBottomSheetState(),
        ) {
            ModalSheetContent(selectedToken, lookupResult, isLoading)
        }
    }
}

/*
 * Renders a sentence as a row of tappable furigana units, a kana show/hide icon and label, and the
 * body of the word-lookup bottom sheet. The caller owns the shared MutableState holders for the
 * selected token, lookup result, loading flag and sheet visibility. FuriganaUnits passes them to
 * onTokenTapped, which writes them, and ModalSheetContent reads them back for MiniWordSheet. The
 * showKana flag controls both whether ruby is drawn and which text the label shows.
 */
// The furigana row renderer, the show-kana toggle pieces and the bottom sheet content.
@Composable
private fun FuriganaUnits(
    layout: FuriganaLayout,
    scope: CoroutineScope,
    selectedToken: MutableState<String>,
    lookupResult: MutableState<WordLookupResult?>,
    isLoading: MutableState<Boolean>,
    showSheet: MutableState<Boolean>,
    showKana: MutableState<Boolean>,
    app: AppContainer,
    sentence: String,
) {
    // Punctuation units get a bare Modifier, so they never start a lookup. Every other unit gets a
    // click lambda that is remembered on unit, scope, app and sentence, so recomposition reuses it
    // until one of those keys changes.
    layout.units.forEach { unit ->
        val tapModifier = if (unit.isPunct) Modifier
        else Modifier.clickable(
            onClick = remember(unit, scope, app, sentence) {
                { onTokenTapped(unit, scope, selectedToken, lookupResult, isLoading, showSheet, app, sentence) }
            }
        )
        // Bottom alignment keeps the base text of all segments on one line, even when only some of
        // them carry ruby above.
        Row(modifier = tapModifier, verticalAlignment = Alignment.Bottom) {
            unit.segments.forEach { seg ->
                // showKana 控制 ruby 显示；无 ruby 时直接显示主文字
                val useRuby = showKana.value && layout.hasRuby
                // Punctuation uses onSurface while tappable units use the primary colour, which
                // marks what can be tapped.
                RubyText(
                    segment = seg,
                    fontSize = 17,
                    showRuby = useRuby,
                    color = if (unit.isPunct) MaterialTheme.colorScheme.onSurface else AppColors.primary,
                )
            }
        }
    }
}

/** 眼睛 icon（隐藏时划线），灰色 */
@Composable
private fun KanaToggleIcon(showKana: Boolean) {
    // The icon shows the current state, while the content description names the action a tap would
    // take.
    androidx.compose.material3.Icon(
        imageVector = if (showKana) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
        contentDescription = if (showKana) "隐藏注音" else "显示注音",
        modifier = Modifier.size(16.dp),
        tint = AppColors.textPlaceholder,
    )
}

/** 灰色小字 */
@Composable
private fun RowScope.KanaToggleLabel(
    showKana: Boolean,
    sentenceKana: String,
) {
    // When kana is on, the label shows the reading of the whole sentence; otherwise it shows a
    // prompt. The RowScope receiver means it can only be called inside a Row.
    androidx.compose.material3.Text(
        text = if (showKana) sentenceKana else "点击显示假名",
        style = AppFont.caption,
        color = AppColors.textPlaceholder,
    )
}

// ── 底部弹窗内容 ───────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.ModalSheetContent(
    selectedToken: MutableState<String>,
    lookupResult: MutableState<WordLookupResult?>,
    isLoading: MutableState<Boolean>,
) {
    // Reading .value here makes the sheet recompose whenever onTokenTapped changes the token, the
    // result or the loading flag.
    MiniWordSheet(
        token = selectedToken.value,
        result = lookupResult.value,
        isLoading = isLoading.value,
    )
}

/*
 * Looks up a tapped word within its sentence and publishes the result through two Compose states
 * that the caller owns.
 */
/** 查询被点击的词，写入查询结果并结束加载状态。 */
internal suspend fun lookupTappedWord(
    app: AppContainer,
    unit: FuriganaTapUnit,
    sentence: String,
    lookupResult: MutableState<WordLookupResult?>,
    isLoading: MutableState<Boolean>,
) {
    val result = app.wordLookupService.lookup(
        unit.text,
        sentence,
        unit.start,
    )
    // The result is set before loading is cleared.
    lookupResult.value = result
    isLoading.value = false
}

/*
 * Renders the body of a small word sheet. While a lookup is in flight, it shows the tapped token
 * above a spinner. Once the lookup finishes, it passes the lookup result to the card composable
 * for that result's variant.
 */
// Mini word sheet: shows the token with a progress indicator while a lookup runs,
// otherwise the card that matches the lookup result.
@Composable
private fun MiniWordSheet(
    token: String,
    result: WordLookupResult?,
    isLoading: Boolean,
) {
    // The outer padding and spacing apply in both states, so the sheet keeps the same insets when
    // the spinner is replaced by a card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.xl, vertical = AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // isLoading takes priority, so result is ignored entirely while loading, whatever it
        // holds.
        if (isLoading) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The token uses the Japanese title style, so the word being looked up is visible
                // before any result arrives.
                Text(
                    token,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = AppFont.jpTitle,
                )
                CircularProgressIndicator(color = AppColors.primary)
            }
        } else {
            // Each variant maps to its own card. NotFound is the only branch that receives the
            // tapped token, together with its debug value; the other branches pass only data taken
            // from the result.
            when (result) {
                is WordLookupResult.Builtin -> BuiltinWordCard(result)
                is WordLookupResult.External -> ExternalWordCard(result.word, result.origin)
                is WordLookupResult.Particle -> ParticleCard(result.particle)
                is WordLookupResult.NotFound -> NotFoundCard(token, result.debug)
                // No lookup has run yet.
                null -> Unit
            }
        }
    }
}

/*
 * Renders the detail card for a word found in the built-in dictionary. It shows an optional origin
 * badge, the headword with its kana and romaji, the part of speech with the primary meaning, any
 * further meanings, and a JLPT level badge. Everything is read from a WordLookupResult.Builtin and
 * its detail. The card has no container of its own, so its pieces stack inside whatever layout the
 * caller provides.
 */
@Composable
private fun BuiltinWordCard(result: WordLookupResult.Builtin) {
    val detail = result.detail
    val word = detail.word
    val origin = result.origin
    // The badge appears only when origin is non-null. It is labelled with the same headword as the
    // title, with kanji falling back to kana.
    if (origin != null) OriginBadge(origin, word.kanji ?: word.kana)

    // Bottom alignment lines up the large title with the lower edge of the kana and romaji column.
    Row(verticalAlignment = Alignment.Bottom) {
        // A word without kanji shows its kana both here and again below.
        Text(word.kanji ?: word.kana, style = AppFont.jpTitle, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.width(AppSpacing.md))
        Column {
            Text(word.kana, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(word.romaji, style = AppFont.caption, color = AppColors.textPlaceholder)
        }
    }

    HorizontalDivider()

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        SoftBadge(word.partOfSpeech)
        Text(word.primaryMeaning, style = AppFont.body.copy(fontSize = 17.sp), color = MaterialTheme.colorScheme.onSurface)
    }

    // Non-primary meanings, joined with a full-width comma
    val extra = detail.meanings.filterNot { it.isPrimary }.map { it.meaning }
    if (extra.isNotEmpty()) {
        // For example, meanings A (primary), B and C give "B，C". Nothing is shown when every
        // meaning is primary or the list is empty.
        Text(extra.joinToString("\uff0c"), style = AppFont.body.copy(fontSize = 15.sp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // Both the label and the colour come from word.jlptLevel.
    LevelSoftBadge(JLPTLevel.displayName(word.jlptLevel), AppColors.jlptColor(word.jlptLevel))
}

/*
 * Renders one externally looked-up word as a sequence of rows: an optional origin badge, the word
 * with its kana and romaji, a divider, the part of speech with its main meaning, any extra
 * meanings, and a pill naming the source. The composable emits these children with no container of
 * its own, so the caller's layout decides how they stack and space.
 */
// Card for a word found by external lookup, with its origin badge, reading, part of speech,
// meanings and source label.
@Composable
private fun ExternalWordCard(word: ExternalLookupWord, origin: DeinflectOrigin?) {
    // The badge appears only when an origin is passed, and it also receives the display word.
    if (origin != null) OriginBadge(origin, word.displayWord)
    Row(verticalAlignment = Alignment.Bottom) {
        Text(word.displayWord, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
        Spacer(Modifier.width(AppSpacing.md))
        Column {
            Text(word.kana, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.body)
            // takeIf turns a blank romaji into null, so both null and whitespace-only values skip
            // the caption line.
            word.romaji?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = AppColors.textPlaceholder, style = AppFont.caption)
            }
        }
    }
    HorizontalDivider()
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
        // A blank or missing part of speech drops the badge, but the primary meaning is always
        // shown.
        word.partOfSpeech?.takeIf { it.isNotBlank() }?.let { SoftBadge(it) }
        Text(word.primaryMeaning, color = MaterialTheme.colorScheme.onSurface, style = AppFont.body.copy(fontSize = 17.sp))
    }
    // Extra meanings are joined with a full-width comma, so ["a", "b"] becomes "a，b". An empty
    // list renders no line at all.
    if (word.extraMeanings.isNotEmpty()) {
        Text(word.extraMeanings.joinToString("，"), color = MaterialTheme.colorScheme.onSurfaceVariant,
             style = AppFont.body.copy(fontSize = 15.sp))
    }
    Row(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.full))
            .padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it.
        Icon(Icons.Filled.Info, null, modifier = Modifier.size(12.dp), tint = AppColors.textPlaceholder)
        // Only the exact source string "builtin" gets the 词库 label, and any other value falls
        // through to 在线补充.
        Text(if (word.source == "builtin") "词库" else "在线补充",
             color = AppColors.textPlaceholder, style = AppFont.badge)
    }
}

/*
 * Renders the detail content for a tapped token: ParticleCard for a token matched to a
 * JapaneseParticle, and NotFoundCard for a token with no definition, which shows placeholder text.
 * Both functions are private, so only composables in this file can call them. ParticleCard has no
 * wrapping layout of its own, so the caller's container decides how its pieces are arranged and
 * spaced.
 */
@Composable
private fun ParticleCard(particle: JapaneseParticle) {
    Text(particle.surface, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
    SoftBadge(particle.category)
    Text(particle.summary, color = MaterialTheme.colorScheme.onSurface, style = AppFont.body)

    if (particle.usages.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                    RoundedCornerShape(AppRadius.sm)
                )
                .padding(AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
        ) {
            Text(
                "用法",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold)
            )
            // Each usage string becomes one bulleted line, in list order, with spacedBy(sm)
            // between lines.
            particle.usages.forEach {
                Text("• $it", color = MaterialTheme.colorScheme.onSurface, style = AppFont.caption)
            }
        }
    }
}

@Composable
private fun NotFoundCard(token: String, debug: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(token, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
        Text("暂无权威释义", color = AppColors.textPlaceholder, style = AppFont.body)
        Text("你可以回到例句继续学习", color = AppColors.textPlaceholder, style = AppFont.caption)
        // Skips debug text that is blank or whitespace-only, so no empty row adds extra spacing.
        if (debug.isNotBlank()) {
            Text(debug, color = AppColors.textPlaceholder, style = AppFont.badge)
        }
    }
}

/*
 * Shows how an inflected token maps to its dictionary word, and builds a furigana layout for a
 * tokenized sentence. Tokens whose joined text is empty get a plain layout with one unreadable
 * segment each; all others go to the ruby builder.
 */
// ── Private composables ──

@Composable
private fun OriginBadge(origin: DeinflectOrigin, dictionaryWord: String) {
    Surface {
        // The label reads the original token, an arrow, the dictionary word, then the reason in
        // parentheses.
        Text(
            "${origin.originalToken} → $dictionaryWord (${origin.reason})",
            modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
            color = AppColors.primary,
            style = AppFont.badge
        )
    }
}

/**
 * The sheet opens at once in its loading state with the tapped text; the lookup then runs in the
 * composition's scope, and lookupTappedWord stores the result and clears the loading flag.
 */
private fun onTokenTapped(
    unit: FuriganaTapUnit,
    scope: CoroutineScope,
    selectedToken: MutableState<String>,
    lookupResult: MutableState<WordLookupResult?>,
    isLoading: MutableState<Boolean>,
    showSheet: MutableState<Boolean>,
    app: AppContainer,
    sentence: String,
) {
    selectedToken.value = unit.text
    lookupResult.value = null
    isLoading.value = true
    showSheet.value = true
    scope.coroutineContext.cancelChildren()
    scope.launch { lookupTappedWord(app, unit, sentence, lookupResult, isLoading) }
}
