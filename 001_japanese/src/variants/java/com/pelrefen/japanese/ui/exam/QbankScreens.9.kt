/*
 * Renders a question bank's priority practice list from the view model's bankUi state, with one
 * tappable row per priority item, and hands navigation to QbankNav. Nothing is drawn until the
 * overview is present. Each row shows a rank, the section and mondai labels, an optional hint and
 * an optional loss figure whose caption depends on the overview's priority basis. Tapping a row
 * opens weak-item practice for that row's section and mondai.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankMode
import com.pelrefen.japanese.data.exam.QbankPriorityItem
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlin.math.floor
import org.koin.androidx.compose.koinViewModel

@Composable
fun QbankBankScreen(
    bank: String,
    nav: QbankNav,
    viewModel: QbankViewModel = koinViewModel(),
) {
    // collectAsState recomposes this screen whenever bankUi emits, so the rows always reflect the
    // latest view model state.
    val ui by viewModel.bankUi.collectAsState()

    // While overview is null the screen renders nothing, even if priority already holds items.
    ui.overview?.let { ov ->
        // 优先练习列表：点一行进入该大题的薄弱项练习
        ExamRowsCard {
            ui.priority.forEachIndexed { i, item: QbankPriorityItem ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Builds a Questions entry in WEAK mode for this row's section and
                            // mondaiNo, and passes null and 10 as the remaining arguments.
                            nav.openPractice(
                                QbankEntry.Questions(bank, QbankMode.WEAK, item.section, item.mondaiNo, null, 10)
                            )
                        }
                        .padding(vertical = AppSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The rank is one-based, so index 0 shows "1", and only that first row uses
                    // the rateAgain color.
                    Text(
                        text = (i + 1).toString(),
                        modifier = Modifier.width(24.dp),
                        color = if (i == 0) AppColors.rateAgain else AppColors.textSecondary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "${item.sectionLabel} · ${item.mondaiLabel}",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = AppFont.body,
                        )
                        // A null hint becomes an empty string, so this Text is still composed
                        // rather than left out.
                        Text(
                            text = item.hint ?: "",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppFont.caption,
                        )
                    }
                    // The right-hand loss column appears only when lossPerExam is non-null.
                    item.lossPerExam?.let { loss ->
                        Column(horizontalAlignment = Alignment.End) {
                            // A whole number such as 3.0 shows as "3", and 2.46 shows as "2.5"
                            // through String.format in the default locale.
                            Text(
                                // 整数不带小数位，否则保留一位
                                text = if (loss == floor(loss)) loss.toInt().toString() else String.format("%.1f", loss),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The caption reads "题错了" only when priorityBasis equals "mine".
                            // Otherwise ov.group is embedded into "每…丢".
                            Text(
                                text = if (ov.priorityBasis == "mine") "题错了" else "每${ov.group}丢",
                                color = AppColors.textPlaceholder,
                                fontSize = 11.sp,
                            )
                        }
                    }
                    Icon(
                        imageVector = Icons.Filled.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = AppColors.textPlaceholder,
                    )
                }
                // A divider is drawn only between rows, so the last row has none and a single-item
                // list shows no divider.
                if (i < ui.priority.size - 1) {
                    HorizontalDivider()
                }
            }
        }
    }
}
