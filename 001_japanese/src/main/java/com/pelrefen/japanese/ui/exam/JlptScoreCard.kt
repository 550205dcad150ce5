/*
 * Renders a JLPT estimated-score card from a JLPTScoreEstimate. It shows a large score out of 180,
 * a pass or shortfall pill, a proportional bar with a tick at the pass line, and a caption with
 * the pass line and sample size. A local showShare flag is set by the share pill and cleared by
 * the sheet's dismiss or close callbacks. While it is true, a modal bottom sheet hosts
 * ShareCardSheet, which wraps JlptScoreShareCard. The share card reads the same estimate fields
 * plus displayName and the current date, so both views describe one estimate.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.domain.model.JLPTScoreEstimate
import com.pelrefen.japanese.ui.components.ShareCardBrandFooter
import com.pelrefen.japanese.ui.components.ShareCardSheet
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * 预估分卡。基于掌握度 + 答题正确率的预估：
 * 大分版式 + 进度条（合格线标记）+ 差 X 分过线 + 置信度，可分享为图卡。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JlptScoreCard(estimate: JLPTScoreEstimate, displayName: String) {
    // Held with remember, so the flag survives recomposition of this card but not a configuration
    // change that recreates the composition.
    var showShare by remember { mutableStateOf(false) }
    ExamCard {
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
            ExamSectionTitle(
                title = "${estimate.levelLabel} 预估分",
                sub = "按掌握度和正确率折算，${estimate.confidence.label}",
            )
            // 大分 + 过线差距
            Row(verticalAlignment = Alignment.Bottom) {
                // The score is tinted with the success colour only when isPass is true; otherwise
                // it keeps the theme's onSurface colour.
                Text(
                    "${estimate.score}",
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (estimate.isPass) AppColors.success else MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.width(6.dp))
                Text("/ 180", style = AppFont.body.copy(fontSize = 14.sp), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(bottom = 6.dp))
                // The weighted spacer takes all leftover row width, pushing the status pill to the
                // right edge whatever the score's digit count.
                Spacer(Modifier.weight(1f))
                Surface(
                    shape = RoundedCornerShape(AppRadius.full),
                    color = if (estimate.isPass) AppColors.rateGoodBg else AppColors.rateHardBg,
                ) {
                    // When passing, the margin is computed inline as score minus passLine, so
                    // score 120 with passLine 100 reads "+20". When failing, it shows
                    // estimate.gapToPass as supplied rather than recomputing it.
                    Text(
                        text = if (estimate.isPass) "过线 +${estimate.score - estimate.passLine}"
                               else "差 ${estimate.gapToPass} 分过线",
                        color = if (estimate.isPass) AppColors.rateGood else AppColors.rateHard,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            // 进度条 + 合格线标记
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(14.dp)) {
                // Both widths scale linearly against a 180-point maximum. On a 300dp-wide box,
                // score 90 gives scoreW 150dp, and passLine 100 gives passX about 166.7dp.
                val w = maxWidth
                val scoreW = w * estimate.score / 180
                val passX = w * estimate.passLine / 180
                // Children of the Box paint in declaration order, so the grey track comes first
                // and the fill and tick draw over it.
                Box(modifier = Modifier.fillMaxWidth().height(8.dp).align(Alignment.CenterStart).background(AppColors.bgInset, RoundedCornerShape(4.dp)))
                // coerceAtLeast keeps an 8dp fill even at score 0. With the 4dp corner radius,
                // that fill appears as a small round dot instead of vanishing.
                Box(modifier = Modifier.width(scoreW.coerceAtLeast(8.dp)).height(8.dp).align(Alignment.CenterStart).background(if (estimate.isPass) AppColors.success else AppColors.primary, RoundedCornerShape(4.dp)))
                // 合格线短竖标
                Box(modifier = Modifier.padding(start = passX - 1.dp).width(2.dp).height(14.dp).background(AppColors.textSecondary))
            }
            // This row sits below the bar and puts the pass-line and sample-size caption on the
            // left, with the share pill pushed right by the weighted spacer.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("合格线 ${estimate.passLine} · 已做 ${estimate.sampleSize} 题", style = AppFont.caption.copy(fontSize = 11.sp), color = AppColors.textPlaceholder)
                Spacer(Modifier.weight(1f))
                // 分享预估分
                Surface(
                    onClick = { showShare = true },
                    shape = RoundedCornerShape(AppRadius.full),
                    color = AppColors.primaryLight,
                ) {
                    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("分享", style = AppFont.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold), color = AppColors.primary)
                    }
                }
            }
        }
    }

    // The sheet is composed only while showShare is true. Both onDismissRequest and
    // ShareCardSheet's onClose reset the flag, so either route removes it.
    if (showShare) {
        // skipPartiallyExpanded makes the sheet open straight to its full height, with no
        // half-open stop.
        ModalBottomSheet(onDismissRequest = { showShare = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            ShareCardSheet(title = "分享预估分", fileName = "jlpt_estimate", onClose = { showShare = false }) {
                JlptScoreShareCard(estimate, displayName)
            }
        }
    }
}

// ── 分享预估分图卡（350dp 固定画布）──────────────────────────────────────────────

@Composable
fun JlptScoreShareCard(estimate: JLPTScoreEstimate, displayName: String) {
    // The card is sized as a fixed square using cardWidth for both dimensions. The image therefore
    // has the same layout regardless of the device's screen width.
    val cardWidth = 350.dp
    // The date is read each time this composes. It is formatted with single-letter month and day
    // fields, so those parts are not zero-padded.
    val dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.M.d"))
    Column(
        modifier = Modifier
            .size(cardWidth)
            .background(Brush.linearGradient(listOf(Color(0xFF1E3A8A), Color(0xFF3B5BDB), Color(0xFF0F3460))), shape = RoundedCornerShape(20.dp))
            .padding(horizontal = 24.dp, vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text("JLPT ${estimate.levelLabel} 预估分", color = Color.White.copy(alpha = 0.85f), style = AppFont.caption.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.weight(1f))
            Text(dateStr, color = Color.White.copy(alpha = 0.5f), style = AppFont.caption.copy(fontSize = 11.sp))
        }
        // This spacer and the one below the sample caption share leftover height equally. That
        // centres the score block vertically between the header row and the footer row.
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.Bottom) {
            Text("${estimate.score}", color = Color.White, fontSize = 76.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
            Text("/ 180", color = Color.White.copy(alpha = 0.6f), fontSize = 18.sp, modifier = Modifier.padding(bottom = 14.dp))
        }
        // A 999dp corner radius exceeds half of any height this pill can have, so its ends are
        // always fully rounded.
        Surface(shape = RoundedCornerShape(999.dp), color = Color.White.copy(alpha = 0.12f)) {
            // Green text marks a pass and amber marks a shortfall. Unlike the in-app pill, this
            // text names the pass line in both cases.
            Text(
                text = if (estimate.isPass) "已过合格线 ${estimate.passLine}" else "距合格线 ${estimate.passLine} 还差 ${estimate.gapToPass} 分",
                style = AppFont.body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                color = if (estimate.isPass) Color(0xFF86EFAC) else Color(0xFFFDE68A),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        Text("基于 ${estimate.sampleSize} 道真题 · ${estimate.confidence.label}", style = AppFont.caption.copy(fontSize = 11.sp), color = Color.White.copy(alpha = 0.5f))
        Spacer(Modifier.weight(1f))
        // displayName sits on the left and ShareCardBrandFooter on the right, separated by a
        // weighted spacer across the card's full inner width.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(displayName, style = AppFont.caption, color = Color.White.copy(alpha = 0.7f))
            Spacer(Modifier.weight(1f))
            ShareCardBrandFooter()
        }
    }
}
