/*
 * Wraps an OcrEngine. Availability and the unavailable reason are passed straight through from the
 * engine. recognizeText splits the engine's raw text line by line with JapaneseTextSplitter.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.platform.OcrEngine

class OcrService(val engine: OcrEngine) {

    fun isAvailable(): Boolean = engine.isAvailable()
    val unavailableReason: String? get() = engine.unavailableReason

    /**
     * 识别图片中的文字并返回去重后的日语文本列表。
     */
    suspend fun recognizeText(imageBytes: ByteArray): List<String> {
        val allText = engine.recognize(imageBytes) ?: return emptyList()
        val tokens = mutableListOf<String>()
        for (line in allText.lines()) {
            tokens.addAll(splitJapaneseText(line))
        }
        // Blank tokens are dropped and repeats are removed, so a token found on several lines
        // appears once, at its first position.
        return tokens.filter { it.isNotBlank() }.distinct()
    }

    /**
     * 将文本拆分为日语词条。
     */
    fun splitJapaneseText(text: String): List<String> = JapaneseTextSplitter.splitJapaneseText(text)
}
