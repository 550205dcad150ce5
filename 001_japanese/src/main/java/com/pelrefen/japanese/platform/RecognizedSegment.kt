package com.pelrefen.japanese.platform

/** A speech-recognized sentence plus optional word timings from the recognizer. */
data class RecognizedSegment(
    val text: String,
    val words: List<RecognizedWord> = emptyList(),
)
