package com.pelrefen.japanese.platform

/**
 * 一个日语 TTS 发音音色。
 */
public data class JapaneseTtsVoice(
    val id: String,
    val name: String,
    val label: String,
    val qualityRank: Int,
    val locale: String,
)
