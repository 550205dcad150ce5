/*
 * Serializes one word's review state into a flat JSON object by building "key":value fragments and
 * sorting them, so the key order is fixed whichever optional fields appear. The core scheduling
 * fields are always written, and the optional counters and FSRS values only when they are
 * non-null. A last-review time that parses is rewritten with the system zone's offset and paired
 * with elapsed days from FSRSScheduler, measured against now.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.domain.algorithm.FSRSScheduler
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Builds the per-word review state JSON.
 */
object ReviewStateJson {

    /**
     * Accepts only date-times without an offset, so an input that carries an offset fails to
     * parse, is written raw and gets no elapsed_days.
     */
    private val dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    /**
     * 构建按键排序的状态 JSON，使输出确定、可读。
     * 可选字段只在非空时才包含。[lastReviewedAt] 按
     * [dateTimeFormatter] 解析后以带偏移的 ISO 8601 格式写出，
     * 解析失败时原样写入。
     */
    fun of(
        stability: Double?,
        difficulty: Double?,
        easeFactor: Double,
        intervalDays: Int,
        repetitions: Int,
        status: String,
        dueAt: String?,
        lastReviewedAt: String?,
        algorithm: String,
        now: LocalDateTime = LocalDateTime.now(),
        lapses: Int? = null,
        relearnSessions: Int? = null,
        exampleCursor: Int? = null,
    ): String {
        // Every fragment begins with its quoted key, so sorting the strings orders the object by
        // key name.
        val parts = mutableListOf<String>()
        parts.add("\"ease_factor\":" + easeFactor)
        parts.add("\"interval_days\":" + intervalDays)
        parts.add("\"repetitions\":" + repetitions)
        parts.add("\"status\":\"" + status + "\"")
        parts.add("\"algorithm\":\"" + algorithm + "\"")
        if (lapses != null) {
            parts.add("\"lapses\":" + lapses)
        }
        if (relearnSessions != null) {
            parts.add("\"relearn_sessions\":" + relearnSessions)
        }
        if (exampleCursor != null) {
            parts.add("\"example_cursor\":" + exampleCursor)
        }
        if (stability != null) {
            parts.add("\"stability\":" + stability)
        }
        if (difficulty != null) {
            parts.add("\"difficulty\":" + difficulty)
        }
        if (dueAt != null) {
            parts.add("\"due_at\":\"" + dueAt + "\"")
        }
        if (lastReviewedAt != null) {
            // 将本地墙钟时间视为系统默认 Zone，使其以
            // 带偏移的时间形式写入。
            val t = runCatching { LocalDateTime.parse(lastReviewedAt, dateTimeFormatter) }.getOrNull()
            val stamp = t?.atZone(ZoneId.systemDefault())
                ?.toOffsetDateTime()
                ?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                ?: lastReviewedAt
            parts.add("\"last_reviewed_at\":\"" + stamp + "\"")
            // This is skipped for the raw fallback, since there is no parsed time to measure from.
            if (t != null) {
                parts.add("\"elapsed_days\":" + FSRSScheduler.elapsedDays(t, now))
            }
        }
        return parts.sorted().joinToString(",", prefix = "{", postfix = "}")
    }
}
