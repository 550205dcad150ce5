/*
 * Holds the shared review thresholds and recovered statuses, along with helpers that trim
 * punctuation from answer text and parse review times into epoch milliseconds.
 */
package com.pelrefen.japanese.data.repository

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

const val SUSPECTED_KNOWN_MAX_LATENCY_MS = 3000

const val SUSPECTED_KNOWN_GRADUATE_INTERVAL_DAYS = 60

internal val RECOVERED_STATUSES = setOf("mastered", "expert")

/** Strips surrounding whitespace and punctuation. */
internal fun trimPunctuation(text: String): String =
    text.trim { it.isWhitespace() || it.isPunctuationLike() }

/** True for Unicode punctuation categories and common Japanese/ASCII punctuation marks. */
private fun Char.isPunctuationLike(): Boolean {
    // getType returns an Int, and toByte makes it comparable with the Byte category constants.
    val typeMatches = when (Character.getType(this).toByte()) {
        Character.CONNECTOR_PUNCTUATION,
        Character.DASH_PUNCTUATION,
        Character.START_PUNCTUATION,
        Character.END_PUNCTUATION,
        Character.INITIAL_QUOTE_PUNCTUATION,
        Character.FINAL_QUOTE_PUNCTUATION,
        Character.OTHER_PUNCTUATION -> true
        else -> false
    }
    // The explicit list also covers the kana long vowel mark ー, which is a letter category, so a
    // trailing ー is stripped too.
    return typeMatches || this in "。、！？「」『』（）()…ー〜・,.!?;:"
}

/** Parses a local or offset ISO date-time to epoch millis, or null if it can't be parsed. */
fun parseReviewedAtMillis(raw: String?, zone: ZoneId = ZoneId.systemDefault()): Long? {
    if (raw.isNullOrBlank()) return null
    return try {
        // A value without an offset is read in the given zone. One with an offset throws here and
        // falls through to OffsetDateTime.
        LocalDateTime.parse(raw).atZone(zone).toInstant().toEpochMilli()
    } catch (_: Throwable) {
        try {
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        } catch (_: Throwable) {
            null
        }
    }
}
