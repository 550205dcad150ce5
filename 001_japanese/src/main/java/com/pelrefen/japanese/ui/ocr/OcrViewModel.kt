/*
 * Keeps the OCR screen's state in a single StateFlow and updates it from coroutines in
 * viewModelScope. processImage turns image bytes into recognized words, and searchWord looks up
 * one word. The other methods reset or set fields. The page treats toastMessage and matchedWordId
 * as one-shot events, so it must call consumeToast or consumeMatchedWord after handling them.
 * Otherwise they would be shown or acted on again.
 */
package com.pelrefen.japanese.ui.ocr

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OcrViewModel : ViewModel() {
    private val app = AppContainer.instance

    private val _uiState = MutableStateFlow(OcrUiState())
    val uiState: StateFlow<OcrUiState> = _uiState.asStateFlow()

    fun processImage(imageBytes: ByteArray) {
        viewModelScope.launch {
            // Clears the previous words and error before recognition starts, so only the
            // in-progress state is visible while it runs.
            _uiState.value = _uiState.value.copy(
                recognizedWords = emptyList(),
                isProcessing = true,
                toastMessage = null
            )
            // An empty list still counts as success but sets a message. Any thrown exception is
            // replaced by a fixed message and an empty word list.
            runCatching {
                app.ocrService.recognizeText(imageBytes)
            }.onSuccess { words ->
                _uiState.value = _uiState.value.copy(
                    isProcessing = false,
                    recognizedWords = words,
                    toastMessage = if (words.isEmpty()) "未识别到日文文字" else null
                )
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    isProcessing = false,
                    recognizedWords = emptyList(),
                    toastMessage = "识别失败，请重试"
                )
            }
        }
    }

    fun searchWord(query: String) {
        viewModelScope.launch {
            runCatching {
                // Only the first result is used. When there is none, an error message is set
                // instead of matchedWordId.
                app.wordRepository.searchWords(query, 1).firstOrNull()
            }.onSuccess { word ->
                if (word == null) {
                    _uiState.value = _uiState.value.copy(toastMessage = "词库中暂无此词")
                } else {
                    // 记录匹配到的词id，由页面读取后调用 consumeMatchedWord 清除
                    _uiState.value = _uiState.value.copy(matchedWordId = word.id)
                }
            }.onFailure {
                _uiState.value = _uiState.value.copy(toastMessage = "搜索失败")
            }
        }
    }

    fun resetResult() {
        // Replaces the whole state with defaults, discarding words, errors and any pending matched
        // id.
        _uiState.value = OcrUiState()
    }

    fun showToast(message: String) {
        // Shares toastMessage with real errors, so it overwrites any error that has not been shown
        // yet.
        _uiState.value = _uiState.value.copy(toastMessage = message)
    }

    fun consumeToast() {
        _uiState.value = _uiState.value.copy(toastMessage = null)
    }

    fun consumeMatchedWord() {
        _uiState.value = _uiState.value.copy(matchedWordId = null)
    }
}
