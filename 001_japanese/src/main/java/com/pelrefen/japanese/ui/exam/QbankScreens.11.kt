/*
 * Renders one question bank's paper list inside a Compose column, reading its display state
 * through bankUi(ui) and sending each row tap to bankPaperClick with the view model, navigator,
 * bank name and paper. Every paper becomes a tappable block with a title line and a thin progress
 * bar. The title line shows a mock tag or a chevron depending on a bank-wide picking flag. When
 * more papers exist, a closing button asks the view model to toggle the full list and takes its
 * label from bankMoreButtonContent.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankOverview
import com.pelrefen.japanese.ui.listen.ThinProgressBar
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Draws the list of papers in a bank: each paper row with its title, progress counts and
// chevron or mock tag, its progress bar, and the trailing button that toggles all papers.
@Composable
private fun ColumnScope.qbankExamRows(viewModel: QbankBankViewModel, ui: State<QbankBankUi>, nav: QbankNav, bank: String, ov: QbankOverview) {
    val papers = bankUi(ui).visiblePapers
    papers.forEachIndexed { i, paper ->
        Column(
            modifier = Modifier.fillMaxWidth()
                .clickable { bankPaperClick(viewModel, nav, bank, paper, ui) }
                .padding(vertical = AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(paper.title ?: "", style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
                // The weighted spacer pushes the counts and the trailing tag or chevron to the
                // right edge.
                Spacer(Modifier.weight(1f))
                // Missing counts fall back to zero, so a paper with neither value shows "0/0".
                Text("${paper.done ?: 0}/${paper.total ?: 0}", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(AppSpacing.sm))
                // pickingMock is read from the bank state rather than from the paper, so every row
                // switches to the tag at the same time.
                if (bankUi(ui).pickingMock) {
                    Text("模拟", color = AppColors.primaryText, fontSize = 11.sp,
                        modifier = Modifier.background(AppColors.primaryLight, RoundedCornerShape(AppRadius.full))
                            .padding(horizontal = 8.dp, vertical = 3.dp))
                } else {
                    Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = AppColors.textPlaceholder)
                }
            }
            ThinProgressBar(paper.progress)
        }
        // Dividers go only between rows: with three papers, indices 0 and 1 get one and index 2
        // does not.
        if (i < bankUi(ui).visiblePapers.size - 1) HorizontalDivider()
    }
    if (bankUi(ui).hasMorePapers) {
        // This restores the separator left out after the last row, placing it above the button.
        HorizontalDivider()
        TextButton(onClick = { viewModel.toggleAllPapers() }, modifier = Modifier.fillMaxWidth()) {
            // `this` is the button's RowScope, which is handed on so the helper can lay out its
            // content inside the button row.
            bankMoreButtonContent(ov, ui, this)
        }
    }
}
