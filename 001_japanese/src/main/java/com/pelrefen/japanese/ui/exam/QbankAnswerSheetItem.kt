/*
 * Draws one answer-sheet cell in a lazy grid. The question's sheet state picks a background and
 * text colour pair, and the cell shows the question's number. A tap passes the cell's index back
 * through onPick. The cell at the practice state's current index also gets a primary-coloured
 * border.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankQuestion
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius

/** One numbered cell of the answer sheet, coloured by its answer state; the current question gets a border. */
@Composable
private fun LazyGridItemScope.QbankAnswerSheetItem(
    items: List<QbankQuestion>,
    index: Int,
    ui: QbankPracticeUi,
    onPick: (Int) -> Unit,
) {
    val q = items[index]
    // The when is an expression, so it must cover every SheetCell value; a new state needs its own
    // colour pair here.
    val (bg, fg) = when (ui.sheetCell(q)) {
        SheetCell.TODO -> AppColors.bgInset to AppColors.textSecondary
        SheetCell.RIGHT -> AppColors.rateGoodBg to AppColors.rateGood
        SheetCell.LUCKY -> AppColors.rateHardBg to AppColors.rateHard
        SheetCell.WRONG -> AppColors.rateAgainBg to AppColors.rateAgain
        SheetCell.ANSWERED -> AppColors.primaryLight to AppColors.primaryText
    }
    // Every cell gets a border. Cells other than the current one get zero width and a transparent
    // colour, so all cells share one modifier chain.
    Box(
        modifier = Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(AppRadius.xs))
            .background(bg)
            .border(
                if (index == ui.index) 1.5.dp else 0.dp,
                if (index == ui.index) AppColors.primary else Color.Transparent,
                RoundedCornerShape(AppRadius.xs),
            )
            .clickable { onPick(index) },
        contentAlignment = Alignment.Center,
    ) {
        // Numbers count from one, so index 0 shows as 1.
        Text(
            (index + 1).toString(),
            color = fg,
            fontSize = 14.sp,
        )
    }
}
