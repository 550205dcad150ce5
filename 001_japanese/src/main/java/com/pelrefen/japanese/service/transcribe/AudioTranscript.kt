/*
 * Holds one finished transcription as immutable data and rebuilds each export view from the
 * segment list on every read: plain text, a code-point count, timestamped lines and SRT subtitles.
 * The companion's formatters turn second offsets into strings, with clock used for the timestamped
 * view and srtTime for subtitle ranges.
 */
package com.pelrefen.japanese.service.transcribe

import java.util.Locale
import java.util.UUID
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * 一篇完成的录音转写：纯数据 + 导出格式。
 *
 * [segments] 是带起止时间的结果短句。
 */
data class AudioTranscript(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val createdAtMillis: Long = System.currentTimeMillis(),
    /** 音频时长（秒）。 */
    val duration: Double,
    /** 转写引擎名。 */
    val engine: String,
    /** 结果短句（秒为单位的起止时间）。 */
    val segments: List<Segment>,
) {
    /**
     * Times are in seconds, and nothing here orders start before end, so srt clamps each end up to
     * its start.
     */
    data class Segment(
        val start: Double,
        val end: Double,
        val text: String,
    )

    /** 全文正文（各句按换行连接）。 */
    val plainText: String get() = segments.joinToString("\n") { it.text }

    /** 字符数（Unicode code point）。 */
    val characterCount: Int get() = segments.sumOf { it.text.codePointCount(0, it.text.length) }

    /** 时间戳版文本：每句前面带 [m:ss] / [h:mm:ss]。 */
    val timestampedText: String
        get() = segments.joinToString("\n") { "[${clock(it.start)}] ${it.text}" }

    /** SRT 字幕：起止时间按 `HH:MM:SS,mmm`。 */
    val srt: String
        get() = segments.mapIndexed { index, segment ->
            "${index + 1}\n${srtTime(segment.start)} --> ${srtTime(maxOf(segment.end, segment.start))}\n${segment.text}\n"
        }.joinToString("\n")

    companion object {
        /** 秒 → `m:ss` 或 `h:mm:ss`。 */
        fun clock(seconds: Double): String {
            // Truncates to whole seconds and clamps negatives to zero, e.g. 3725.9 gives h=1, m=2,
            // s=5 and "1:02:05", while 59.9 gives "0:59".
            val total = max(0.0, floor(seconds)).toLong()
            val h = total / 3600
            val m = (total % 3600) / 60
            val s = total % 60
            return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s)
            else "%d:%02d".format(Locale.ROOT, m, s)
        }

        /** 秒 → `HH:MM:SS,mmm`（SRT 格式）。 */
        internal fun srtTime(seconds: Double): String {
            // Rounds to the nearest millisecond, so 1.2345 becomes 1235 and "00:00:01,235".
            // Locale.ROOT keeps the digits ASCII whatever the device locale is.
            val totalMillis = max(0L, (seconds * 1000.0).roundToLong())
            val h = totalMillis / 3_600_000
            val m = (totalMillis % 3_600_000) / 60_000
            val s = (totalMillis % 60_000) / 1000
            val ms = totalMillis % 1000
            return "%02d:%02d:%02d,%03d".format(Locale.ROOT, h, m, s, ms)
        }
    }
}
