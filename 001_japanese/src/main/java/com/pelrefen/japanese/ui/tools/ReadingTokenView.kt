package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.service.ArticleClassification
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.DeinflectOrigin
import com.pelrefen.japanese.service.ExternalLookupWord
import com.pelrefen.japanese.service.JapaneseParticle
import com.pelrefen.japanese.service.ReadingToken
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

import kotlin.collections.joinToString
import kotlin.ranges.IntRange

/**
 * Renders a paragraph as a wrapping row of individually clickable token texts, styled by each
 * token's classification category. The highlight is driven only by selectedRange, so callers must
 * update it after a click for the selection to show.
 */
@Composable
fun ReadingParagraph(
    tokens: List<ReadingToken>,
    classification: ArticleClassification,
    selectedRange: IntRange?,
    fontSize: Int = 18,
    onTokenClick: (ReadingToken) -> Unit,
    onTokenLongClick: (ReadingToken) -> Unit,
) {
    // Zero horizontal spacing keeps tokens flush so they read as continuous text, while 6dp
    // separates wrapped lines.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        tokens.forEach { rt ->
            val t = rt.token
            // Blank surfaces get no Text and no click target at all, so visible spacing between
            // tokens comes only from the per-token padding.
            if (t.surface.isBlank()) return@forEach

            // A null category means the classification has no item for this token's key; null then
            // gets the plain onSurface colour and no underline.
            val category = classification.item(rt.itemKey)?.category
            // Selection is exact range equality. A selectedRange that spans two tokens, or only
            // overlaps one, highlights nothing, and a null selectedRange never matches.
            val isSelected = selectedRange != null && selectedRange == t.range

            // LONG_TERM gets a solid line, READING_HINT a dotted one, and SKIP and null get none.
            val underlineStyle = when (category) {
                ArticleWordCategory.LONG_TERM -> UnderlineStyle.Solid
                ArticleWordCategory.READING_HINT -> UnderlineStyle.Dotted
                else -> UnderlineStyle.None
            }
            // This when has no else branch, so it compiles only while these three constants plus
            // null cover every category. Adding a category forces a colour choice here.
            val textColor = when (category) {
                ArticleWordCategory.LONG_TERM -> categoryColor(ArticleWordCategory.LONG_TERM)
                ArticleWordCategory.READING_HINT -> categoryColor(ArticleWordCategory.READING_HINT)
                ArticleWordCategory.SKIP -> MaterialTheme.colorScheme.onSurfaceVariant
                null -> MaterialTheme.colorScheme.onSurface
            }

            // Symbol tokens still render but get no click handler, so punctuation never triggers a
            // lookup or long-press action.
            val tapable = !t.isSymbol

            // Modifier order matters: the background and the click area come before the padding,
            // so they cover the padded box. The underline also measures that padded box. Line
            // height is fontSize + 10; for example, the default 18 gives 28sp.
            Text(
                text = t.surface,
                modifier = Modifier
                    .then(if (isSelected) Modifier.background(AppColors.primaryLight, RoundedCornerShape(AppRadius.xs)) else Modifier)
                    .then(if (tapable) Modifier.combinedClickable(
                        onClick = { onTokenClick(rt) },
                        onLongClick = { onTokenLongClick(rt) },
                    ) else Modifier)
                    .underline(underlineStyle, textColor)
                    .padding(horizontal = 1.dp, vertical = 2.dp),
                color = textColor,
                style = AppFont.jpBody.copy(fontSize = fontSize.sp, lineHeight = (fontSize + 10).sp),
                fontWeight = if (category == ArticleWordCategory.LONG_TERM) FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}

/**
 * The colour of a category in the reading view: long-term words in the primary colour, reading
 * hints in the tertiary one, skipped words in the placeholder grey. The legend, the category pills
 * and the token text share it.
 */
internal fun categoryColor(category: ArticleWordCategory): Color = when (category) {
    ArticleWordCategory.LONG_TERM -> AppColors.primary
    ArticleWordCategory.READING_HINT -> AppColors.tertiary
    ArticleWordCategory.SKIP -> AppColors.textPlaceholder
}

/**
 * None returns the receiver unchanged, so unclassified tokens add no draw layer.
 */
private fun Modifier.underline(style: UnderlineStyle, color: Color): Modifier {
    if (style == UnderlineStyle.None) return this
    return this.drawBehind {
        // Sizes are converted to pixels inside the draw scope, so they follow the current screen
        // density.
        val strokeWidth = 1.5f.dp.toPx()
        // Because the padding is applied after this modifier, size here includes the 2dp bottom
        // padding. The line therefore sits exactly at the top of that padding, just under the
        // glyphs.
        val y = size.height - 2.dp.toPx()
        val pathEffect = when (style) {
            // The dash pattern is 3dp on and 3dp off. For example, a 60dp-wide token shows ten
            // dashes.
            UnderlineStyle.Dotted -> PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx()))
            else -> null
        }
        // The line spans the full measured width, including the 1dp horizontal padding on each
        // side.
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth,
            pathEffect = pathEffect,
        )
    }
}

// ========== 词条卡片（4 种形态）==========

@Composable
fun ReadingLookupCard(token: String, result: WordLookupResult?, isLoading: Boolean) {
    // Shows the lookup card for one tapped token. While loading, or when no result exists yet, it
    // shows only the token title, with a spinner only when isLoading is true. Otherwise it
    // dispatches on the result kind. The card composables emit their elements straight into this
    // Column, so its md spacing separates them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.xl, vertical = AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        if (isLoading || result == null) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(token, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
                if (isLoading) CircularProgressIndicator(color = AppColors.primary)
            }
            // Column is inline, so this returns from ReadingLookupCard itself and skips the result
            // dispatch.
            return
        }
        // NotFound uses the tapped token text, because that result carries nothing else the card
        // displays.
        when (result) {
            is WordLookupResult.Builtin -> BuiltinCard(result)
            is WordLookupResult.External -> ExternalCard(result.word, result.origin)
            is WordLookupResult.Particle -> ParticleCard(result.particle)
            is WordLookupResult.NotFound -> NotFoundCard(token)
        }
    }
}

/**
 * Lays out a dictionary entry: an optional deinflection badge, the headword with its reading and
 * romaji, the meanings, an optional trap note, and the JLPT level. It has no container of its own
 * and relies on the caller's Column for vertical layout.
 */
@Composable
private fun BuiltinCard(r: WordLookupResult.Builtin) {
    val detail = r.detail
    val word = detail.word
    // 词形提示（活用还原时）
    val origin = r.origin
    // The badge appears only when the match was reached by reducing an inflected form. It shows
    // the tapped form next to the dictionary headword.
    if (origin != null) {
        OriginBadge(origin, word.kanji ?: word.kana)
    }
    Row(verticalAlignment = Alignment.Bottom) {
        // The title falls back to kana when there is no kanji, in which case the kana appears both
        // as the title and as the reading.
        Text(word.kanji ?: word.kana, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
        Spacer(Modifier.width(AppSpacing.md))
        Column {
            Text(word.kana, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.body)
            Text(word.romaji, color = AppColors.textPlaceholder, style = AppFont.caption)
        }
    }
    HorizontalDivider()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        // Part of speech always gets this fixed amber pill in both dictionary card kinds.
        LabelPill(word.partOfSpeech, Color(0xFFF59E0B))
        Text(word.primaryMeaning, color = MaterialTheme.colorScheme.onSurface, style = AppFont.body.copy(fontSize = 17.sp))
    }
    // Extra meanings are all non-primary meanings in their stored order, joined with a full-width
    // comma. If none exist, the line is omitted.
    val extras = detail.meanings.filterNot { it.isPrimary }.map { it.meaning }
    if (extras.isNotEmpty()) {
        Text(extras.joinToString("，"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.body.copy(fontSize = 15.sp))
    }
    // The trap note is shown only when the text is non-null and not blank.
    if (!word.chineseTrap.isNullOrBlank()) {
        Surface(shape = RoundedCornerShape(AppRadius.xs), color = AppColors.trapBg) {
            Text(
                "陷阱：${word.chineseTrap}",
                modifier = Modifier.padding(AppSpacing.sm),
                color = AppColors.trapText,
                style = AppFont.caption,
            )
        }
    }
    // The JLPT pill takes both its label and its colour from the same level value.
    LabelPill(JLPTLevel.displayName(word.jlptLevel), AppColors.jlptColor(word.jlptLevel))
}

/**
 * Same layout as the dictionary card, but romaji and part of speech are optional here, and a
 * source tag is appended at the end.
 */
@Composable
private fun ExternalCard(word: ExternalLookupWord, origin: DeinflectOrigin?) {
    if (origin != null) OriginBadge(origin, word.displayWord)
    Row(verticalAlignment = Alignment.Bottom) {
        Text(word.displayWord, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
        Spacer(Modifier.width(AppSpacing.md))
        Column {
            Text(word.kana, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.body)
            // Romaji is shown only when it is present and not blank. Otherwise the reading column
            // holds just the kana.
            word.romaji?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = AppColors.textPlaceholder, style = AppFont.caption)
            }
        }
    }
    HorizontalDivider()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        // Without a part of speech, the primary meaning starts the row on its own.
        word.partOfSpeech?.takeIf { it.isNotBlank() }?.let { LabelPill(it, Color(0xFFF59E0B)) }
        Text(word.primaryMeaning, color = MaterialTheme.colorScheme.onSurface, style = AppFont.body.copy(fontSize = 17.sp))
    }
    if (word.extraMeanings.isNotEmpty()) {
        Text(word.extraMeanings.joinToString("，"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.body.copy(fontSize = 15.sp))
    }
    // 来源标签
    Row(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.full))
            .padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(Icons.Filled.Info, contentDescription = null, modifier = Modifier.size(12.dp), tint = AppColors.textPlaceholder)
        // Only a source exactly equal to "builtin" shows 词库. Every other value shows 在线补充.
        Text(
            if (word.source == "builtin") "词库" else "在线补充",
            color = AppColors.textPlaceholder,
            style = AppFont.badge,
        )
    }
}

/**
 * Shows a particle's surface form, category pill, summary and an optional list of usages.
 */
@Composable
private fun ParticleCard(particle: JapaneseParticle) {
    Text(particle.surface, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
    LabelPill(particle.category, AppColors.primary)
    Text(particle.summary, color = MaterialTheme.colorScheme.onSurface, style = AppFont.body)
    // The usage box is drawn only when there are usages, with each usage on its own bullet line.
    if (particle.usages.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f), RoundedCornerShape(AppRadius.sm))
                .padding(AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            Text("用法", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold))
            particle.usages.forEach { Text("• $it", color = MaterialTheme.colorScheme.onSurface, style = AppFont.caption) }
        }
    }
}

/**
 * This is the centred fallback when the lookup found nothing, reusing the tapped text as the
 * title.
 */
@Composable
private fun NotFoundCard(token: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        Text(token, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
        Text("暂无权威释义", color = AppColors.textPlaceholder, style = AppFont.body)
        Text("专名与数字通常不需要查", color = AppColors.textPlaceholder, style = AppFont.caption)
    }
}

/**
 * Renders the deinflection badge as "original → dictionary (reason)". For example, a tapped
 * inflected form is shown beside its dictionary headword, followed by the reason text.
 */
@Composable
private fun OriginBadge(origin: DeinflectOrigin, dictionaryWord: String) {
    Surface(
        shape = RoundedCornerShape(AppRadius.full),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            "${origin.originalToken} → $dictionaryWord (${origin.reason})",
            modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
            color = AppColors.primary,
            style = AppFont.badge,
        )
    }
}

/**
 * Draws a rounded pill in the given fill colour. The text colour is forced to white through the
 * style copy, so it stays white regardless of theme.
 */
@Composable
private fun LabelPill(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(AppRadius.full), color = color) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = 3.dp),
            style = AppFont.badge.copy(color = Color.White),
        )
    }
}
