/*
 * Draws a compact side-by-side card contrasting the intransitive and transitive verbs of a
 * `TransitivityPair`, and builds sentence text whose particle spans are coloured to match.
 * `transitivityColors` picks one palette from the current surface brightness. Both
 * `TransitivityFrame` (through `FrameSide`) and `emphasizedSentence` use it, so a particle has the
 * same colour in the card and in example sentences. `emphasizedSentence` computes its particle
 * ranges off the main thread through `produceState`, so its first result is plain text and a later
 * recomposition adds the colours.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.service.ParticleEmphasis
import com.pelrefen.japanese.service.TransitivityPair
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自他动词配色：按当前 surface 亮度判断深色模式，选用对应的一组颜色。
 */
@Composable
fun transitivityColors(): TransitivityColors {
    // The palette follows the surface colour rather than a system dark-mode flag, so a themed dark
    // surface also switches it; a near-black surface has luminance close to 0 and takes the `DM`
    // colours.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    return if (dark) {
        TransitivityColors(AppColors.primaryDM, AppColors.primaryLightDM, AppColors.trapTextDark, AppColors.trapBgDark)
    } else {
        TransitivityColors(AppColors.primary, AppColors.primaryLight, AppColors.trapText, AppColors.trapBg)
    }
}

/**
 * 自他动词核心对照框：左列「自动词・が・事情自己发生」、中箭头；右列「他动词・を・有人去做」。
 * 紧凑（图标 16dp、标签包裹、动词单行省略）。
 *
 * [showsTitle] 为 true 时框内以浅灰小字自带「自他动词」标题；为 false 时省略。
 */
@Composable
fun TransitivityFrame(pair: TransitivityPair, modifier: Modifier = Modifier, showsTitle: Boolean = true) {
    // 自他动词色彩（随深色模式切换）：自动词、他动词各一组语义色。
    val c = com.pelrefen.japanese.ui.components.transitivityColors()

    // 无障碍：清除子节点语义，整体读出自他动词的说明。
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                // This string replaces all child semantics, so the particles, kana, badges and
                // meanings are never announced one by one. It repeats the visible role and meaning
                // wording, so label edits below should be mirrored here.
                contentDescription = "${pair.ji}是自动词，用が，事情自己发生；${pair.ta}是他动词，用を，有人去做"
            },
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(
            modifier = Modifier.padding(AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            if (showsTitle) {
                Text("自他动词", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption)
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Both sides take `weight(1f)`, so they split the width left after the icon and
                // spacing equally. A long verb then ellipsizes inside its half instead of pushing
                // the other side out.
                FrameSide(pair.ji, pair.jiKana, "が", "自动词", "事情自己发生", c.ji, c.jiBadge, modifier = Modifier.weight(1f))
                // The icon is purely decorative and its semantics are already cleared by the
                // parent, hence the null description.
                Icon(
                    Icons.Filled.SwapHoriz,
                    contentDescription = null,
                    modifier = Modifier.padding(top = 8.dp).size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                FrameSide(pair.ta, pair.taKana, "を", "他动词", "有人去做", c.ta, c.taBadge, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Renders one column of the card. `tint` colours both the particle and the badge text, while
 * `badgeBackground` only fills the pill behind the role label.
 */
@Composable
private fun FrameSide(
    verb: String,
    kana: String,
    particle: String,
    role: String,
    meaning: String,
    tint: Color,
    badgeBackground: Color,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 「〜」+ 助词（语义色粗体）+ 动词，单行省略。
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)) { append("〜") }
                // Only the particle takes the semantic colour; the prefix keeps its own muted
                // colour, and the verb uses the Text's `onSurface` colour.
                withStyle(SpanStyle(color = tint, fontWeight = FontWeight.Bold)) { append(particle) }
                append(" ")
                append(verb)
            },
            color = MaterialTheme.colorScheme.onSurface,
            style = AppFont.jpBody.copy(fontSize = 18.sp),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
        // The reading line appears only when it differs from the written verb, so the two sides
        // can have different heights; the Row's Top alignment keeps their first lines level.
        if (kana != verb) {
            Text(kana, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption.copy(fontSize = 11.sp))
        }
        // 角色徽标：语义色底 + 语义色字
        Surface(shape = RoundedCornerShape(AppRadius.full), color = badgeBackground) {
            Text(
                text = role,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                color = tint,
                style = AppFont.badge,
            )
        }
        Text(
            meaning,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = AppFont.caption.copy(fontWeight = FontWeight.Normal),
        )
    }
}

/**
 * 高亮句子：[boldSurface] 在句中首次出现处加粗；[emphasis] 算出的助词区间以语义色粗体着色。
 *
 * 区间在后台线程（Dispatchers.Default）异步计算；首帧以纯文本占位，区间就绪后以着色文本替换。
 */
@Composable
fun emphasizedSentence(
    sentence: String,
    emphasis: ParticleEmphasis,
    tint: Color,
    boldSurface: String? = null,
): AnnotatedString {
    // governing 词语义色取深色模式自适应的 が/を 色，其余用入参 tint。
    val c = com.pelrefen.japanese.ui.components.transitivityColors()
    // 句子或强调目标变化时才重算区间。
    val ranges by produceState(initialValue = emptyList<IntRange>(), sentence, emphasis) {
        // `None` returns an empty list without switching dispatcher. When the keys change, the
        // producer restarts, but the remembered value still holds the previous sentence's ranges
        // until the new ones are assigned.
        value = if (emphasis is ParticleEmphasis.None) emptyList()
        else withContext(Dispatchers.Default) { emphasis.ranges(sentence) }
    }
    return buildAnnotatedString {
        append(sentence)
        // 需强调的表层词：仅加粗，不改色。
        val surface = boldSurface?.takeIf { it.isNotEmpty() }
        if (surface != null) {
            // Only the first occurrence is bolded. For surface "開け" in "ドアを開けて開けた", idx is 3 and
            // bold covers 3 until 5; a surface not found adds no style.
            val idx = sentence.indexOf(surface)
            if (idx >= 0) addStyle(SpanStyle(fontWeight = FontWeight.Bold), idx, idx + surface.length)
        }
        // 助词着色：跳过越界区间。
        val gaColor = if (emphasis is ParticleEmphasis.Governing) {
            if (emphasis.particle == "が") c.ji else c.ta
        } else tint
        // The filter drops stale ranges that may not fit the current sentence. `IntRange` is
        // inclusive, so the exclusive end is `last + 1`; a range 2..2 styles just the character at
        // index 2.
        ranges.filter { it.first >= 0 && it.last < sentence.length }.forEach { r ->
            addStyle(SpanStyle(color = gaColor, fontWeight = FontWeight.Bold), r.first, r.last + 1)
        }
    }
}
