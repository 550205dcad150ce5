/*
 * Shows a dialog listing four fixed study-plan presets, each as a clickable card with its planned
 * review, new-word and grammar counts, estimated minutes and a load forecast. For every preset it
 * asks SessionPlanner for a plan from the same counts and settings prefs. It then passes that
 * plan's new-word count to LoadForecaster for the forecast line. The card matching current is
 * highlighted. Tapping a card only reports it through onPick, while the confirm button, back or an
 * outside tap call onDismiss, so closing the dialog after a pick is left to the caller.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.LoadForecaster
import com.pelrefen.japanese.service.SessionPlanPreset
import com.pelrefen.japanese.service.SessionPlanner
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * 今日学习计划选择弹窗 / Today's Study Plan选择Dialog。
 *
 * 每个预设显示 title / subtitle / 负荷预测 / 量规明细（复习、新词、语法、约时），
 * 选中项使用 primary 高亮 + 勾选。选择只对今日有效，明天恢复默认。
 */
@Composable
fun SessionPlanDialog(
    dueCount: Int,
    dailyTarget: Int,
    learnedToday: Int,
    current: SessionPlanPreset,
    onPick: (SessionPlanPreset) -> Unit,
    onDismiss: () -> Unit,
    ratingMix: DoubleArray? = null,
    grammarDue: Int = 0,
    grammarTarget: Int = 0,
    grammarLearnedToday: Int = 0,
    newAvailable: Int = Int.MAX_VALUE,
    grammarNewAvailable: Int = Int.MAX_VALUE,
) {
    // This order is the display order. The remember call for the forecast sits inside the loop and
    // is matched by position, so keeping this list fixed keeps each remembered forecast tied to
    // the same card.
    val presets = listOf(
        SessionPlanPreset.RECOMMENDED,
        SessionPlanPreset.TIRED,
        SessionPlanPreset.AMBITIOUS,
        SessionPlanPreset.FIVE_MINUTES,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { dismissButtonText() } },
        title = { dialogTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                // The header shows the raw counts as passed in, with no clamping; for example 12
                // due, target 10 and 3 learned show exactly those three numbers.
                Text(
                    text = "今天到期复习 $dueCount 个 · 每日目标 $dailyTarget 个新词 · 已学 $learnedToday 个",
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Looked up once per composition of the dialog body and shared by all four plan
                // calls, so every preset is computed against the same settings.
                val settingsPrefs = AppContainer.instance.prefs("settings")
                // Each preset gets its own plan from identical inputs, so the cards differ only
                // because of the preset.
                presets.forEach { preset ->
                    val plan = SessionPlanner.plan(
                        preset = preset,
                        dueCount = dueCount,
                        dailyTarget = dailyTarget,
                        learnedToday = learnedToday,
                        grammarDue = grammarDue,
                        grammarTarget = grammarTarget,
                        grammarLearnedToday = grammarLearnedToday,
                        prefs = settingsPrefs,
                        newAvailable = newAvailable,
                        grammarNewAvailable = grammarNewAvailable,
                    )
                    // Equality with current decides the card's fill, border, icon and tint. If
                    // current is not one of the four presets, no card is marked.
                    val selected = preset == current
                    // The whole card is the click target, and clicking it passes this card's
                    // preset to onPick.
                    Surface(
                        shape = RoundedCornerShape(AppRadius.md),
                        color = if (selected) AppColors.primaryLight else MaterialTheme.colorScheme.surface,
                        border = BorderStroke(
                            1.dp,
                            if (selected) AppColors.primary.copy(alpha = 0.5f) else MaterialTheme.colorScheme.outline,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(preset) },
                    ) {
                        Row(
                            modifier = Modifier.padding(AppSpacing.md),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) lets the text column take the leftover width, so the
                            // counts column and the icon keep their natural size.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = preset.title,
                                    style = AppFont.heading.copy(fontSize = 15.sp),
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                Text(
                                    text = preset.subtitle,
                                    style = AppFont.caption,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // Recomputed only when preset, plan.newCount or ratingMix changes.
                                // A DoubleArray key compares by identity, so a new array with the
                                // same values still triggers a recompute. A null ratingMix falls
                                // back to COLD_START_RATING_MIX.
                                val forecast = remember(preset, plan.newCount, ratingMix) {
                                    LoadForecaster.forecast(plan.newCount, ratingMix ?: LoadForecaster.COLD_START_RATING_MIX)
                                }
                                Text(
                                    text = LoadForecaster.describe(plan.newCount, forecast),
                                    style = AppFont.caption.copy(fontSize = 11.sp),
                                    color = AppColors.textPlaceholder,
                                )
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // The grammar segment is appended only when grammarTotal is
                                // positive, so with 30 reviews, 10 new words and 0 grammar the
                                // line reads 复习 30 · 新词 10.
                                Text(
                                    text = "复习 ${plan.reviewCount} · 新词 ${plan.newCount}" + (if (plan.grammarTotal > 0) " · 语法 ${plan.grammarTotal}" else ""),
                                    style = AppFont.caption,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Text(
                                    text = "约 ${plan.estimatedMinutes} 分钟",
                                    style = AppFont.heading.copy(fontSize = 14.sp),
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                            Spacer(Modifier.width(AppSpacing.sm))
                            // A filled check for the selected card and an empty radio circle
                            // otherwise, matching the colors chosen for the card.
                            Icon(
                                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                                contentDescription = null,
                                tint = if (selected) AppColors.primary else AppColors.textPlaceholder,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
                // Shown once below all the cards, whichever preset is selected.
                Text(
                    text = "选择只对今天有效，明天回到「正常学习」。",
                    style = AppFont.caption,
                    color = AppColors.textPlaceholder,
                )
            }
        },
    )
}

/** 弹窗标题。 */
@Composable
private fun dialogTitle() {
    Text("今日学习计划", style = AppFont.title)
}

/** 关闭按钮文字。 */
@Composable
private fun dismissButtonText() {
    Text("关闭")
}
