/*
 * Click callback that, when invoked, makes its template the current value of the shared selection
 * state.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.runtime.MutableState

internal class SelectTemplateClick(
    private val template: CheckinTemplate,
    private val selectedTemplate: MutableState<CheckinTemplate>
) : () -> Unit {
    override fun invoke() {
        selectedTemplate.value = template
    }
}
