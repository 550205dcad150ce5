/*
 * Builds the sections of the question-bank entry screen as private column composables: a hero with
 * the exam countdown and optional personal stats, one category's bank list, and rows for due
 * review and resuming. Data comes in as parameters and every tap goes to a QbankNav. Each section
 * shows or hides only on nulls and counts.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankBanksHome
import com.pelrefen.japanese.data.exam.QbankCategory
import com.pelrefen.japanese.data.exam.QbankResume
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont

// Rows of one category card: every bank, with a divider between neighbours.
@Composable
private fun ColumnScope.QbankBankRows(category: QbankCategory, nav: QbankNav) {
    // A null bank list renders nothing instead of failing.
    val banks = category.banks ?: emptyList()
    banks.forEachIndexed { index, bank ->
        BankRow(bank, { nav.openBank(bank.slug, bank.displayName) })
        // A divider follows only a row that has a successor, so three banks give two dividers
        // (after index 0 and 1) and a single bank gives none.
        if (index < (category.banks ?: emptyList()).size - 1) {
            HorizontalDivider()
        }
    }
}

// 入口页 hero：剩余天数 + 考试标签，有做题数据时再显示掌握度 / 已做题 / 正确率。
@Composable
private fun ColumnScope.QbankHeroContent(home: QbankBanksHome, uiState: State<QbankHomeUi>) {
    Row(verticalAlignment = Alignment.Bottom) {
        // Reading uiState.value inside the composable subscribes it to that State, so a new day
        // count or exam label recomposes the hero.
        Text(
            uiState.value.daysLeft.toString(),
            color = Color.White,
            fontSize = 44.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "天",
            modifier = Modifier.padding(bottom = 8.dp),
            color = Color.White.copy(alpha = 0.85f),
            style = AppFont.body
        )
    }
    Text(
        "距 ${uiState.value.examLabel} JLPT 考试",
        color = Color.White.copy(alpha = 0.85f),
        fontSize = 13.sp
    )
    // Stats appear only when the home payload has a mine record; without it the hero shows just
    // the countdown.
    home.mine?.let { mine ->
        ExamStatTriple(
            listOf(
                "${mine.masteryPct}%" to "掌握度",
                mine.doneCount.toString() to "已做题",
                "${mine.accuracyPct}%" to "正确率"
            )
        )
        // 正确率高于掌握度时，说明差额来自蒙对 / 犹豫对的题
        if (mine.doneCount > 0 && mine.accuracyAboveMastery) {
            // The doneCount check keeps this hint hidden until at least one question is done, even
            // if the flag is already set.
            Text(
                "正确率里有 ${mine.luckyCount} 题是蒙对或犹豫对的，没算进掌握度",
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// 操作行：今日待复习（有到期题时）与上次继续（有记录时），两者都在时中间加分隔线。
@Composable
private fun ColumnScope.QbankActionRows(due: Int, nav: QbankNav, resume: QbankResume?) {
    if (due > 0) {
        ExamActionRow(
            Icons.Filled.Update,
            "今天有 $due 题该复习了",
            "按遗忘曲线排回来的 · 分题库",
            tint = AppColors.warning,
            onClick = { nav.openReviewBanks(ReviewBanksKind.DUE) }
        )
    }
    // The divider is drawn only when both rows render, so a single row never gets a stray line.
    if (due > 0 && resume != null) {
        HorizontalDivider()
    }
    if (resume != null) {
        ExamActionRow(
            Icons.Filled.Redo,
            resume.title,
            resume.subtitle,
            onClick = { onResume(resume, nav) }
        )
    }
}
