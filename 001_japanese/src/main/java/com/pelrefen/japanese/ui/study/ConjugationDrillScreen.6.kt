/*
 * Renders the conjugation mastery heat map as a grid of four cells per row, one cell per
 * conjugation form in declaration order, plus small text labels for a drill filter and a form.
 * Mastery levels are looked up by each form's raw value.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelrefen.japanese.domain.algorithm.ConjugationForm
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/** 掌握度热力图卡片内容 */
@Composable
private fun ColumnScope.ConjugationHeatMapCardContent(mastery: Map<String, Int>) {
    Column(modifier = Modifier.padding(AppSpacing.base)) {
        Text("掌握度", style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(AppSpacing.sm))
        val forms = ConjugationForm.entries
        val cols = 4
        // 行数向上取整
        val rows = (forms.size + cols - 1) / cols
        // For example, 10 forms give (10 + 3) / 4 = 3 rows, and the last row holds 2 cells and 2
        // spacers.
        for (row in 0 until rows) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                verticalAlignment = Alignment.Top
            ) {
                for (col in 0 until cols) {
                    val idx = row * cols + col
                    // Slots past the last form get equally weighted spacers, so cells in a short
                    // last row keep the same width as full rows.
                    if (idx < forms.size) {
                        val form = forms[idx]
                        // A form with no entry in the map shows level 0.
                        val level = mastery[form.rawValue] ?: 0
                        // The label is the raw value with every "形" character removed.
                        HeatMapCell(
                            label = form.rawValue.replace("形", ""),
                            level = level,
                            modifier = Modifier.weight(1f)
                        )
                    } else {
                        // 空占位对齐
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            // Gaps go only between rows, not after the last one.
            if (row < rows - 1) Spacer(Modifier.height(AppSpacing.xs))
        }
    }
}

@Composable
private fun DrillFilterLabel(filter: DrillFormFilter) {
    Text(filter.label)
}

@Composable
private fun DrillFormLabel(form: ConjugationForm) {
    // Uses displayName in badge style, unlike the heat map, which labels by rawValue.
    Text(
        form.displayName,
        style = AppFont.badge
    )
}
