/*
 * Turns a ChunkRecognition into TranscriptRuns on the source timeline. Blank segments are dropped.
 * If every segment has words, their offsets are added to the chunk start; otherwise the chunk's
 * duration is split among the segments by character count.
 */
package com.pelrefen.japanese.service.transcribe

import com.pelrefen.japanese.platform.ChunkRecognition
import com.pelrefen.japanese.platform.RecognizedSegment
import kotlin.math.max

/** 一次识别结果的 run 化：带词级时间戳用真实时间线，否则按字符数比例估点。 */
object RecognitionRuns {
    private const val LAST_WORD_SECONDS = 0.6

    fun from(recognition: ChunkRecognition, chunk: PcmChunk): List<TranscriptRun> {
        val segments = recognition.segments.filter { it.text.isNotBlank() }
        if (segments.isEmpty()) return emptyList()
        // A single segment without words switches the whole chunk to proportional timing.
        return if (segments.all { it.words.isNotEmpty() }) {
            segments.flatMap { timedRuns(it, chunk) }
        } else {
            proportionalRuns(segments.map { it.text }, chunk)
        }
    }

    private fun timedRuns(segment: RecognizedSegment, chunk: PcmChunk): List<TranscriptRun> {
        val words = segment.words
        val starts = words.map { chunk.start + it.offset }
        val ends = starts.mapIndexed { index, start ->
            val nominal = starts.getOrNull(index + 1) ?: (start + LAST_WORD_SECONDS)
            nominal.coerceIn(start, max(start, chunk.end))
        }
        // 拼接时一字不差才用真实词级时间线，否则整段作为一个 run。
        return if (words.joinToString("") { it.text } == segment.text) {
            words.mapIndexed { index, word -> TranscriptRun(word.text, starts[index], ends[index]) }
        } else {
            listOf(TranscriptRun(segment.text, starts.first(), ends.last()))
        }
    }

    private fun proportionalRuns(texts: List<String>, chunk: PcmChunk): List<TranscriptRun> {
        val total = texts.sumOf { it.length }.coerceAtLeast(1)
        var consumed = 0
        return texts.map { text ->
            val start = chunk.start + chunk.duration * consumed / total
            consumed += text.length
            TranscriptRun(text, start, chunk.start + chunk.duration * consumed / total)
        }
    }
}
