/*
 * A recognized text piece with start and end times, consumed by TranscriptSegmenter.
 */
package com.pelrefen.japanese.service.transcribe

data class TranscriptRun(val text: String, val start: Double, val end: Double)
