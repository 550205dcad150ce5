/*
 * Immutable OCR screen state; the defaults describe an idle, empty screen.
 */
package com.pelrefen.japanese.ui.ocr

data class OcrUiState(
    val recognizedWords: List<String> = emptyList(),
    val isProcessing: Boolean = false,
    val toastMessage: String? = null,
    val matchedWordId: Long? = null
)
