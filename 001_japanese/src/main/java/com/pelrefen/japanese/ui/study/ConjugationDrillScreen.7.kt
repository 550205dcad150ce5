/*
 * Renders the conjugation drill's range settings from a ConjugationUiState and sends chip taps to
 * the ConjugationViewModel. A row of chips lets the user pick one DrillFormFilter, and a wrapping
 * grid of per-form chips appears only when CUSTOM is chosen. The chips keep no selection of their
 * own: each highlight is read from state, so a tap shows only after the view model publishes new
 * state and this content recomposes.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrefen.japanese.domain.algorithm.ConjugationForm
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
private fun ColumnScope.drillConfigContent(
    state: ConjugationUiState,
    viewModel: ConjugationViewModel
) {
    // The padding goes on an inner Column, so it applies to this block only and not to the
    // caller's ColumnScope.
    Column(modifier = Modifier.padding(AppSpacing.base)) {
        Text(
            text = "变形范围",
            style = AppFont.heading,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(AppSpacing.sm))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)
        ) {
            // One chip is drawn per filter in declaration order, and at most one is highlighted
            // because selection is an equality test against state.formFilter.
            DrillFormFilter.entries.forEach { filter ->
                FilterChip(
                    selected = state.formFilter == filter,
                    onClick = { viewModel.setFormFilter(filter) },
                    label = { drillFormFilterLabel(filter) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = AppColors.primary,
                        selectedLabelColor = androidx.compose.ui.graphics.Color.White
                    )
                )
            }
        }

        // The per-form picker exists only under CUSTOM, and switching to another filter removes it
        // from the layout.
        if (state.formFilter == DrillFormFilter.CUSTOM) {
            Spacer(Modifier.height(AppSpacing.sm))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)
            ) {
                // A form is highlighted when it is a member of state.selectedForms, so repeated
                // taps flip it through toggleSelectedForm.
                ConjugationForm.drillForms.forEach { form ->
                    FilterChip(
                        selected = form in state.selectedForms,
                        onClick = { viewModel.toggleSelectedForm(form) },
                        label = { drillFormLabel(form) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = AppColors.primary.copy(alpha = 0.8f),
                            selectedLabelColor = androidx.compose.ui.graphics.Color.White
                        )
                    )
                }
            }
        }
    }
}
