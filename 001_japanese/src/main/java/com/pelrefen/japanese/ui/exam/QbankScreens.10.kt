/*
 * Handles the start click on a question bank paper and draws the show-all toggle label. Both read
 * the shared QbankBankUi state: pickingMock chooses mock or exam mode, and showAllPapers chooses
 * the label.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankMode
import com.pelrefen.japanese.data.exam.QbankOverview
import com.pelrefen.japanese.data.exam.QbankPaper
import com.pelrefen.japanese.ui.theme.AppColors

/** Opens a paper: as a mock test while one is being picked, otherwise as an exam. */
fun onQbankBankStartClick(
    viewModel: QbankBankViewModel,
    nav: QbankNav,
    bank: String,
    paper: QbankPaper,
    ui: State<QbankBankUi>,
) {
    // While picking, the flag is cleared before navigating.
    if (ui.value.pickingMock) {
        viewModel.setPickingMock(false)
        nav.openPractice(
            QbankEntry.Questions(
                source = bank,
                mode = QbankMode.MOCK,
                paperId = paper.id,
                count = (paper.total ?: 0).coerceAtLeast(50),
            )
        )
    } else {
        nav.openPractice(
            QbankEntry.Questions(
                source = bank,
                mode = QbankMode.EXAM,
                paperId = paper.id,
                count = (paper.total ?: 1).coerceAtLeast(1),
            )
        )
    }
}

@Composable
fun RowScope.QbankBankShowAllLabel(ov: QbankOverview, ui: State<QbankBankUi>) {
    // The paper count treats null papers as 0.
    Text(
        if (ui.value.showAllPapers) "收起" else "查看全部 ${(ov.papers ?: emptyList()).size} 个${ov.group}",
        color = AppColors.primary,
        fontSize = 13.sp,
    )
}
