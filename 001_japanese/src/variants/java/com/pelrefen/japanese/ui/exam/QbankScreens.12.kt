/*
 * Shows one question bank's summary and offers a route into due-question review. The screen
 * collects QbankBankUi from the view model and asks it to load the given bank. It then picks one
 * state from the overview and the error. With neither, it shows skeleton placeholders. With an
 * overview, it shows a hero card of totals and personal stats, plus a row that opens practice.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankListKind
import com.pelrefen.japanese.data.exam.QbankOverview
import com.pelrefen.japanese.ui.theme.AppColors

/**
 * A null overview with a null error means loading. A non-null error means the load failed. papers
 * is not read by this screen.
 */
data class QbankBankUi(
    val overview: QbankOverview? = null,
    val papers: List<QbankPaper> = emptyList(),
    val error: String? = null
)

@Composable
fun QbankBankScreen(
    bank: String,
    vm: QbankBankViewModel,
    nav: QbankNav,
    onPickBank: () -> Unit
) {
    val ui by vm.ui.collectAsState()
    /**
     * This call sits directly in the composable body, so it runs on every recomposition with the
     * same bank, not only the first time.
     */
    vm.load(bank)

    val ov = ui.overview

    /**
     * Passed as the scaffold's top-bar actions. The button only forwards to onPickBank.
     */
    val examTopBarActions: @Composable () -> Unit = {
        TextButton(onClick = onPickBank) {
            Text("换个题库", color = AppColors.inkSoft)
        }
    }
        ExamScaffold(
            title = "做题小测",
            subtitle = "N 级题库",
            onBack = nav.onBack,
            actions = examTopBarActions
        ) {
            if (ui.error != null) {
                // ui is a delegated property, so the null check above cannot smart-cast ui.error;
                // the elvis supplies a non-null String.
                ExamEmptyCard("暂时无法读取题库", ui.error ?: "")
                Spacer(Modifier.height(12.dp))
            }

            // Four placeholder cards stand in for the content while loading. The labelled return
            // ends the scaffold content early.
            if (ov == null && ui.error == null) {
                ExamSkeletonCard(height = 190.dp)
                Spacer(Modifier.height(16.dp))
                ExamSkeletonCard(height = 140.dp)
                Spacer(Modifier.height(16.dp))
                ExamSkeletonCard(height = 74.dp)
                Spacer(Modifier.height(20.dp))
                ExamSkeletonCard(height = 150.dp)
                return@ExamScaffold
            }

            // Reached only when an error is set, so the failure card and this not-found card
            // appear together.
            if (ov == null) {
                ExamEmptyCard("没有读到这个题库", "换个题库，或者回上一页重新进入。")
                return@ExamScaffold
            }

            ExamHeroCard {
                Text(
                    ov.bankName ?: "",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White
                )
                // Null counts render as 0. For example, totalQuestions 120 and papersCount 5 give
                // "120 题 · 5 个" followed by the group.
                Text(
                    "${ov.totalQuestions ?: 0} 题 · ${ov.papersCount ?: 0} 个${ov.group}",
                    fontSize = 13.sp,
                    color = Color.White.copy(0.85f)
                )
                val m = ov.mine
                // Personal stats appear only when the overview carries per-user data.
                if (m != null) {
                    ExamStatTriple(
                        listOf(
                            "${m.masteryPct}%" to "掌握度",
                            m.doneCount.toString() to "已做题",
                            "${m.accuracyPct}%" to "正确率"
                        )
                    )
                    // Explains why accuracy can be higher than mastery
                    if (m.doneCount > 0 && m.accuracyAboveMastery) {
                        Text(
                            "正确率里有 ${m.luckyCount} 题是蒙对或犹豫对的，没算进掌握度",
                            fontSize = 11.sp,
                            color = Color.White.copy(0.75f),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            ExamRowsCard {
                val dueCount = ov.dueCount.toString()

                // Opens the DUE list for this bank, passing the fixed argument 30.
                ExamActionRow(
                    icon = Icons.Filled.Update,
                    title = "今天有 $dueCount 题该复习了",
                    actionLabel = "去复习",
                    color = AppColors.warning,
                    onClick = { nav.openPractice(QbankEntry.ListKind(QbankListKind.DUE, bank, 30)) }
                )
            }

            Spacer(Modifier.height(20.dp))
            Text(
                "按练习方式准备几题",
                modifier = Modifier.padding(horizontal = 24.dp),
                fontSize = 12.sp,
                color = AppColors.inkMuted,
                textAlign = TextAlign.Center
            )
    }
}
