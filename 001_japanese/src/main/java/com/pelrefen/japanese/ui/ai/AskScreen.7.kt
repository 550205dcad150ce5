/*
 * Helpers for the ask screen that read and write the style-contrast panel's MutableState<Boolean>
 * through property delegation and pass text to AskViewModel; submitting closes the panel, replaces
 * the text with the template, then submits.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// 风格代入面板是否展开，由 Composer 里的 mutableStateOf(false) 委托保存。
private fun isStyleContrastShown(showStyleContrastState: MutableState<Boolean>): Boolean {
    val showStyleContrast by showStyleContrastState
    return showStyleContrast
}

private fun setStyleContrastShown(showStyleContrastState: MutableState<Boolean>, shown: Boolean) {
    // Assigning through the delegate writes state.value, so composables reading this state see the
    // change.
    var showStyleContrast by showStyleContrastState
    showStyleContrast = shown
}

// ───── 风格代入面板：收起面板，把用户输入交给 StyleContrastTemplate 生成提问并直接发送。
private fun submitStyleContrast(
    viewModel: AskViewModel,
    showStyleContrastState: MutableState<Boolean>,
    input: String,
) {
    setStyleContrastShown(showStyleContrastState, false)
    // This runs before submit, so the view model holds the templated question rather than the raw
    // input when submit is called.
    viewModel.setText(StyleContrastTemplate.build(input))
    viewModel.submit()
}

// 输入框内容变化时同步到 ViewModel。
private fun onInputChange(viewModel: AskViewModel, text: String) {
    viewModel.setText(text)
}
