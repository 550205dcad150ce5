/*
 * Renders one answer's error feedback as a tinted card: headline and optional subline with an
 * audio button, a foldable details section, and a link to the answer's dictionary entry.
 * ErrorFeedbackCard reads the Feedback model, keeps the fold state locally, and loads a
 * kanji-by-kanji reading breakdown in the background. It hands the breakdown, the other choices
 * and the detail lines to KanjiBreakdownRow, ChoiceList and FeedbackDetailLine. The same
 * word-opening callback, taken from the parameter or the composition local, drives the card's link
 * and each choice card. highlighted and isKanaHeadline decide how the headline text is styled.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.db.KanjiInWord
import com.pelrefen.japanese.data.db.KanjiInfoStore
import com.pelrefen.japanese.data.db.KanjiReadingKind
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.service.ChoiceGloss
import com.pelrefen.japanese.service.ExperimentPrefs
import com.pelrefen.japanese.service.Feedback
import com.pelrefen.japanese.service.FeedbackLine
import com.pelrefen.japanese.service.FeedbackLineKind
import com.pelrefen.japanese.ui.navigation.LocalOpenWordDetail
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/** Error feedback card: a headline (optionally highlighted) with an optional subline and audio button,
 *  a foldable body (kanji breakdown, other choices, detail lines) and a link to the answer's full entry.
 *  Tinted [AppColors.rateAgainBg] for ordinary mistakes and [AppColors.hookBg] for diagnostic error types. */
@Composable
fun ErrorFeedbackCard(
    feedback: Feedback,
    modifier: Modifier = Modifier,
    onPlayAudio: (() -> Unit)? = null,
    /** Render the headline slightly smaller and tighten the vertical padding. */
    compact: Boolean = false,
    /** Opens a word's full detail. Resolved from [LocalOpenWordDetail] when omitted. */
    onOpenWordDetail: ((Long) -> Unit)? = null,
) {
    // The platform context supplies both the settings prefs, read for the initial fold state, and
    // the handle passed to KanjiInfoStore for the breakdown lookup.
    val platform = LocalPlatformContext.current
    val prefs = platform.prefs("settings")
    // An explicit callback wins over the composition local. If both are null, the entry link is
    // hidden and choice cards are not tappable.
    val openDetail = onOpenWordDetail ?: LocalOpenWordDetail.current
    // Starts open when the persisted preference says so or the feedback asks for it; toggleable in place.
    var expanded by remember(feedback) {
        // Keyed on feedback, so a new Feedback value resets the fold to its initial state, while
        // toggling by hand only changes this local state and never writes the preference back.
        mutableStateOf(ExperimentPrefs.feedbackExpanded(prefs) || feedback.opensExpanded)
    }
    // Comparing with true folds a null errorType into false, so feedback without a type gets the
    // ordinary rateAgain colours.
    val isHook = feedback.errorType?.isDiagnostic == true

    // The answer's reading split kanji by kanji, keeping only on/kun entries; shown only when at least
    // two kanji remain.
    val breakdown by produceState<List<KanjiInWord>>(emptyList(), feedback.wordId, feedback.headword) {
        // produceState starts from an empty list and reruns only when wordId or headword changes,
        // so the breakdown appears a frame or more after the card does.
        val wordId = feedback.wordId
        val headword = feedback.headword
        // A missing id or an empty headword skips the store query entirely and leaves the
        // breakdown empty.
        value = if (wordId == null || headword.isNullOrEmpty()) {
            emptyList()
        } else {
            // Example: three kanji where one entry is neither ON nor KUN leaves two chips, which
            // are shown. If only one survives the filter, takeIf yields null and orEmpty turns it
            // into an empty list.
            KanjiInfoStore.kanjiInWord(platform, headword, wordId)
                .filter { it.kind == KanjiReadingKind.ON || it.kind == KanjiReadingKind.KUN }
                .takeIf { it.size >= 2 }
                .orEmpty()
        }
    }
    // When nothing can be folded, the toggle row and body are skipped even if expanded is true.
    val hasDetail = feedback.detail.isNotEmpty() || breakdown.isNotEmpty() || feedback.choices.isNotEmpty()
    // The title depends on whether a breakdown exists, so it can change once the background lookup
    // completes.
    val toggleTitle = feedback.toggleTitle(breakdown.isNotEmpty())

    // isHook picks both the fill and the border, keeping the two colours in the same family.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        color = if (isHook) AppColors.hookBg else AppColors.rateAgainBg,
        border = BorderStroke(1.dp, if (isHook) AppColors.hookBorder else AppColors.rateAgainBd),
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = AppSpacing.base,
                vertical = if (compact) AppSpacing.sm else AppSpacing.md,
            ),
        ) {
            // Headline (+ optional subline) and audio button, then the fold toggle and its body,
            // then the link to the full entry.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the text column take all width left over, pushing the audio
                // button to the row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The highlight is only applied for kana-style error types. For others the
                    // headline is plain text even when feedback.highlight is set.
                    Text(
                        highlighted(feedback.headline, feedback.highlight, isKanaHeadline(feedback.errorType)),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = if (isKanaHeadline(feedback.errorType)) {
                            // The kana face keeps its own size, so compact only shrinks the
                            // non-kana headline.
                            AppFont.jpKana.copy(fontWeight = FontWeight.SemiBold)
                        } else {
                            // compact drops the headline from 16sp to 14sp here.
                            AppFont.body.copy(fontSize = if (compact) 14.sp else 16.sp, fontWeight = FontWeight.SemiBold)
                        },
                        maxLines = 2,
                    )
                    // A null subline adds nothing, so the headline alone is vertically centred
                    // against the audio button.
                    feedback.subline?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppFont.caption,
                            maxLines = 2,
                        )
                    }
                }
                // The button needs both the feedback's playAudio flag and a supplied callback.
                // Either one alone hides it.
                if (feedback.playAudio && onPlayAudio != null) {
                    IconButton(onClick = onPlayAudio) {
                        Icon(Icons.Filled.VolumeUp, contentDescription = "再听一遍", tint = AppColors.primary)
                    }
                }
            }
            if (hasDetail) {
                Spacer(Modifier.height(AppSpacing.xs))
                // The whole row, title and arrow together, is the tap target for flipping the
                // fold.
                Row(
                    modifier = Modifier
                        .clickable { expanded = !expanded }
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        toggleTitle,
                        style = AppFont.caption.copy(color = AppColors.primary, fontWeight = FontWeight.SemiBold),
                    )
                    Spacer(Modifier.width(2.dp))
                    // The arrow mirrors the current fold state: ExpandLess while open, ExpandMore
                    // while closed.
                    Icon(
                        if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = AppColors.primary,
                    )
                }
                // The body animates in and out of composition rather than only being hidden.
                AnimatedVisibility(visible = expanded) {
                    Column(
                        modifier = Modifier.padding(top = AppSpacing.xs),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // Order in the body is fixed: breakdown chips first, then other choices,
                        // then the detail lines in list order.
                        if (breakdown.isNotEmpty()) KanjiBreakdownRow(breakdown)
                        if (feedback.choices.isNotEmpty()) ChoiceList(feedback.choices, openDetail)
                        feedback.detail.forEach { line -> FeedbackDetailLine(line) }
                    }
                }
            }
            // Link to the answer's full dictionary entry.
            val answerId = feedback.wordId
            // The local answerId holds the null-checked id, so the click lambda receives a plain
            // Long.
            if (answerId != null && openDetail != null) {
                Spacer(Modifier.height(AppSpacing.xs))
                Row(
                    modifier = Modifier
                        .clickable { openDetail(answerId) }
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "查看完整释义",
                        style = AppFont.caption.copy(color = AppColors.primary, fontWeight = FontWeight.SemiBold),
                    )
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = AppColors.primary,
                    )
                }
            }
        }
    }
}

/** Compact reading chips, one per kanji, each showing the kanji and its reading in this word. */
@Composable
private fun KanjiBreakdownRow(chips: List<KanjiInWord>) {
    // A single non-wrapping row of chips under a caption label.
    Column {
        Text("拆字看读音", color = AppColors.textPlaceholder, style = AppFont.caption)
        Spacer(Modifier.height(3.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            chips.forEach { kiw ->
                Surface(shape = RoundedCornerShape(AppRadius.full), color = MaterialTheme.colorScheme.surface) {
                    Row(
                        modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // kanji is turned into a string with toString, and actual is the reading
                        // this kanji takes inside the word.
                        Text(kiw.kanji.toString(), color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpBody.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
                        Spacer(Modifier.width(4.dp))
                        Text(kiw.actual, color = AppColors.primary, style = AppFont.caption)
                    }
                }
            }
        }
    }
}

/** The other answer choices as brief cards: word, reading when distinct and primary meaning, with the
 *  chosen one tagged. Tapping a card opens its full entry when [openDetail] is set. */
@Composable
private fun ChoiceList(choices: List<ChoiceGloss>, openDetail: ((Long) -> Unit)?) {
    // Choices are drawn in the order given, under a caption label.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("其他选项分别是", color = AppColors.textPlaceholder, style = AppFont.caption)
        choices.forEach { choice ->
            val w = choice.word
            val cardModifier = Modifier.fillMaxWidth()
            // clickable is attached only when a handler exists, so cards without one take no taps
            // and show no ripple.
            Surface(
                modifier = if (openDetail != null) cardModifier.clickable { openDetail(w.id) } else cardModifier,
                shape = RoundedCornerShape(AppRadius.sm),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Words without a kanji form show their kana instead.
                            Text(w.kanji ?: w.kana, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpBody.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
                            // A null readingIfDistinct adds no reading text, so a kana-only choice
                            // does not repeat its kana.
                            w.readingIfDistinct?.let {
                                Spacer(Modifier.width(6.dp))
                                Text(it, color = AppColors.primary, style = AppFont.caption)
                            }
                            // The chosen-choice tag uses the same rateAgain colours as the error
                            // highlight.
                            if (choice.isChosen) {
                                Spacer(Modifier.width(6.dp))
                                Surface(shape = RoundedCornerShape(AppRadius.full), color = AppColors.rateAgainBg) {
                                    Text(
                                        "你选的",
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                                        color = AppColors.rateAgain,
                                        style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold),
                                    )
                                }
                            }
                        }
                        // The meaning line sits under the word row, inside the weighted column
                        // that leaves room for the chevron.
                        Text(w.primaryMeaning, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption.copy(fontWeight = FontWeight.Normal))
                    }
                    // Trailing chevron only when the card is tappable.
                    if (openDetail != null) {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = AppColors.textPlaceholder,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one detail line, styled by its kind. JA lines go through emphasizedSentence with the
 * line's emphasis in the primary colour, on the Japanese body face. ZH lines are secondary-colour
 * captions. HINT lines use the placeholder colour.
 */
@Composable
private fun FeedbackDetailLine(line: FeedbackLine) {
    val text = line.text
    when (line.kind) {
        FeedbackLineKind.JA -> Text(
            emphasizedSentence(text, line.emphasis, AppColors.primary),
            color = MaterialTheme.colorScheme.onSurface,
            style = AppFont.jpBody,
        )

        FeedbackLineKind.ZH -> Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = AppFont.caption.copy(fontWeight = FontWeight.Normal),
        )

        FeedbackLineKind.HINT -> Text(
            text,
            color = AppColors.textPlaceholder,
            style = AppFont.caption.copy(fontWeight = FontWeight.Normal),
        )
    }
}

/** Error types whose headline is set in the kana face and gets the highlight (読み/長音/听写). */
private fun isKanaHeadline(type: ErrorType?): Boolean =
    type == ErrorType.READING || type == ErrorType.LONG_VOWEL
        || type == ErrorType.SPELLING || type == ErrorType.LISTENING

/** Bold-underlines [range] of the headline in the error colour when [enabled]; otherwise plain text. */
private fun highlighted(text: String, range: IntRange?, enabled: Boolean): AnnotatedString = buildAnnotatedString {
    // The highlight applies only when enabled, a range is given, and its start is a valid index. A
    // negative start or one past the end falls through to plain text.
    if (enabled && range != null && range.first in text.indices) {
        // The end is clamped into [first, lastIndex]. For example, text of five characters with
        // range 1..9 gives end 4, so characters 1 to 4 are marked. A reversed range like 3..2
        // clamps end to 3 and marks one character.
        val end = range.last.coerceIn(range.first, text.lastIndex)
        append(text.substring(0, range.first))
        withStyle(
            SpanStyle(
                color = AppColors.rateAgain,
                fontWeight = FontWeight.Bold,
                textDecoration = TextDecoration.Underline,
            ),
        ) { append(text.substring(range.first, end + 1)) }
        // When end is the last index, this appends an empty string, so a highlight running to the
        // end leaves no trailing text.
        append(text.substring(end + 1))
    } else {
        // Unhighlighted headlines still come back as an AnnotatedString, so the caller's Text call
        // is the same in both cases.
        append(text)
    }
}
