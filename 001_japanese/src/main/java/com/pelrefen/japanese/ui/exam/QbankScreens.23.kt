/*
 * Lays out the scrollable result page for a finished question-bank session, with every section
 * driven by one QbankFinishResult. Sections are a summary hero, a JLPT estimate for mock papers, a
 * per-band loss breakdown, advice and a review entry. Each section appears only when its data is
 * present, so missing fields drop sections rather than showing placeholders.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.CreationExtras
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.QbankBand
import com.pelrefen.japanese.data.exam.QbankFinishResult
import com.pelrefen.japanese.domain.model.JLPTScoreEstimate
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
private fun QbankResultScreenBody(
    result: QbankFinishResult,
    jlptLevel: Int?,
    onDone: () -> Unit,
    blank: Int,
    onReview: (Int) -> Unit,
    padding: PaddingValues,
) {
    // The outer padding applies the caller's insets before scrolling, while the inner padding
    // spaces the content inside the scrolled area.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        ExamHeroCard {
            QbankResultHeroCardContent(result, blank, this)
        }

        if (result.isMock) {
            // A null accuracy is passed as 0.0; when estimateMock returns null, no score card is
            // shown.
            JLPTScoreEstimate.estimateMock(
                jlptLevel,
                result.accuracy ?: 0.0,
                result.answeredCount,
            )?.let { estimate ->
                JlptScoreCard(estimate, AppContainer.instance.authService.displayName)
            }
        }

        // 分项失分
        val rows = QbankBand.resultOrder.mapNotNull { b ->
            val loss = result.loss?.get(b) ?: 0
            // Bands with no loss entry or a zero loss are dropped, keeping resultOrder's order;
            // losses of 3 and 0 for two bands yield only the first band's pair.
            if (loss > 0) b to loss else null
        }
        // With no losing band, the section title is omitted too.
        if (rows.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                ExamSectionTitle("失分结构", "先看丢了多少不该丢的")
                ExamRowsCard {
                    QbankResultRowsContent(rows, result, this)
                }
            }
        }

        // 诊断建议
        if (!result.advice.isNullOrEmpty()) {
            ExamCard {
                QbankResultAdviceContent(result, this)
            }
        }

        // A null session id becomes 0, and only a positive id shows the review card, which
        // receives it for onReview.
        val sid = result.sessionId ?: 0
        if (sid > 0) {
            ExamRowsCard { QbankResultReviewContent(result, onReview, sid, this) }
        }

        ExamPrimaryButton("完成", onClick = onDone)
        Spacer(Modifier.height(AppSpacing.xl))
    }
}

/**
 * The view model is built from the session id alone.
 */
private fun createPaperReviewViewModel(sessionId: Int, creationExtras: CreationExtras): QbankPaperReviewViewModel =
    QbankPaperReviewViewModel(sessionId)
