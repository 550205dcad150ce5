/*
 * Turns raw listening-player state (article title, the reader's book label, timed lines, the
 * active line and token, and the duration) into the text a share card shows. fromPlayer parses the
 * title, picks a single line index with pickLineIndex, and then derives the quote, study subtitle,
 * start time and clock label from that one line so they all agree. The helpers build the header
 * label, format the clock and truncate by codepoint. They are pure functions with no shared state;
 * the date and the level lookup come from the caller.
 */
package com.pelrefen.japanese.data.listen

import java.time.LocalDate
import java.util.Locale

/**
 * Everything a listen-share card needs, lifted out of the raw player state.
 *
 * @property quoteStart The quoted line's start time on the source article clock.
 * @property seriesLabel Header label from the subtitle (book) and the parsed series; the
 *   series wins when it starts with the subtitle.
 * @property headline Parsed article headline, or the raw title when that is empty.
 * @property dateText Source-article date; null when the title carries none.
 * @property sharedDateText Calendar date of sharing ("5月27日").
 */
data class ListenShareContent(
    val seriesLabel: String,
    val headline: String,
    val dateText: String? = null,
    val sharedDateText: String? = null,
    val quoteJa: String? = null,
    val quoteZh: String? = null,
    /**
     * Study line built from the quoted line and its active token. Null when no line
     * is quoted.
     */
    val subtitle: ListenShareSubtitle? = null,
    /**
     * The quoted line's start on the **source** article clock ([TimedLine.start]).
     */
    val quoteStart: Double? = null,
    /**
     * `current / total` clock label (`00:01 / 01:42`) for the quoted line. Null when the
     * duration is unknown or invalid.
     */
    val timeText: String? = null,
) {
    /** A single emphasized quote pair. */
    data class Quote(val ja: String, val zh: String?)

    /**
     * Source line — series · source-article date, or the series alone.
     */
    val sourceLine: String
        get() = dateText?.let { "$seriesLabel · $it" } ?: seriesLabel

    /**
     * Every builder here is stateless, and the shared date comes from the today parameter, so the
     * output depends only on the arguments.
     */
    companion object {
        /** Header text when the player has neither subtitle nor series. */
        private const val FALLBACK_SERIES = "听读"

        /** Codepoint limits for the quoted lines. */
        const val QUOTE_LIMIT = 58
        /**
         * Both limits count codepoints, so a surrogate pair is never split. They apply after
         * trimming, and a cut string gains one extra "…", making it limit + 1 codepoints long.
         */
        const val TRANSLATION_LIMIT = 70

        /** How far past a thin line to look for a non-thin one. */
        const val THIN_LOOKAHEAD = 8

        /**
         * Builds the card content from raw player state. [lines] may include cue/
         * placeholder rows; quotes the best real line at/around [activeLine].
         *
         * @param subtitle Reader's current book label.
         * @param title Raw source-article name; parsed into headline/series/date.
         * @param level Level lookup forwarded to [ListenShareSubtitle.isThin] and
         *   [ListenShareSubtitle.make].
         */
        fun fromPlayer(
            title: String,
            subtitle: String,
            lines: List<TimedLine>,
            activeLine: Int?,
            activeToken: Int? = null,
            durationSec: Double? = null,
            level: (String) -> String? = { null },
            today: LocalDate = LocalDate.now(),
        ): ListenShareContent {
            // Series and date come straight from the parse, while the headline falls back to the
            // raw title when the parse leaves it empty.
            val parsed = ArticleTitle.parse(title)
            // Resolve the chosen line's index so quote, subtitle, and the start anchor all
            // describe the same line. isThin uses the same level-aware predicate as the
            // subtitle.
            val chosenIndex = pickLineIndex(lines, activeLine) { ListenShareSubtitle.isThin(it, level) }
            // chosenIndex is null only when every line is blank. In that case the quote, subtitle,
            // quoteStart and timeText all stay null.
            val chosen = chosenIndex?.let { lines[it] }
            // Honor the token only when its line is the one we're displaying — it's
            // meaningless against a different line's text.
            val token = if (chosenIndex == activeLine) activeToken else null
            // sharedDateText is not zero-padded, so May 27 gives "5月27日". quoteOf is pure, so
            // calling it twice yields matching ja and zh halves.
            return ListenShareContent(
                seriesLabel = seriesLabel(subtitle, parsed.series),
                headline = parsed.headline.ifEmpty { title },
                dateText = parsed.dateText,
                sharedDateText = "${today.monthValue}月${today.dayOfMonth}日",
                quoteJa = chosen?.let { quoteOf(it).ja },
                quoteZh = chosen?.let { quoteOf(it).zh },
                subtitle = chosen?.let { ListenShareSubtitle.make(it, token, level) },
                quoteStart = chosen?.start,
                // Null when the duration is unknown ⇒ no clock row.
                timeText = chosen?.let { timeText(it.start, durationSec) },
            )
        }

        /** `current / total` clock — `mm:ss`, or `h:mm:ss` once the piece runs an hour. */
        fun timeText(time: Double, durationSec: Double?): String? {
            // A missing, NaN, infinite or non-positive duration gives null, and the card then has
            // no clock row.
            if (durationSec == null || !durationSec.isFinite() || durationSec <= 0.0) return null
            // A negative or non-finite start also gives null rather than a malformed label.
            if (!time.isFinite() || time < 0.0) return null
            // The duration alone picks the format, so both sides match: a time of 75 s with a
            // duration of 3700 s gives "0:01:15 / 1:01:40".
            val hours = durationSec >= 3600.0
            return "${clock(time, hours)} / ${clock(durationSec, hours)}"
        }

        private fun clock(seconds: Double, hours: Boolean): String {
            // toLong truncates, so 59.9 s shows as 00:59, not 01:00.
            val total = seconds.toLong()
            val h = total / 3600
            val m = (total % 3600) / 60
            val s = total % 60
            return if (hours) {
                // Locale.ROOT keeps ASCII digits whatever the device locale is.
                String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
            } else {
                String.format(Locale.ROOT, "%02d:%02d", m, s)
            }
        }

        /**
         * One source token for the header: the series when it starts with the subtitle,
         * otherwise the first non-blank of subtitle and series, else the fallback.
         */
        fun seriesLabel(subtitle: String, parsedSeries: String?): String {
            val book = subtitle.trim()
            val series = parsedSeries?.trim()
            return when {
                // When subtitle "日语" and series "日语听力 第3期" share a prefix, the series wins. A
                // blank subtitle skips this check, so firstNonBlank then returns the series. With
                // subtitle "A" and series "B" the result is "A".
                series != null && book.isNotEmpty() && series.startsWith(book) -> series
                else -> firstNonBlank(subtitle, parsedSeries) ?: FALLBACK_SERIES
            }
        }

        /** First non-blank value (trimmed), or null. */
        private fun firstNonBlank(vararg candidates: String?): String? =
            candidates.firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) }

        /**
         * pickQuote keeps the default never-thin predicate, so unlike fromPlayer it never skips
         * ahead past a thin line.
         */
        fun pickQuote(lines: List<TimedLine>, activeLine: Int?): Quote? =
            pickLineIndex(lines, activeLine)?.let { quoteOf(lines[it]) }

        /**
         * Picks the index of the line the card quotes: the active line when it has prose,
         * else the first line with prose. When that line is thin, the next non-thin line
         * with prose within [THIN_LOOKAHEAD] is taken instead, if any.
         *
         * Defaulting [isThin] to "never thin" keeps the starting line.
         */
        fun pickLineIndex(
            lines: List<TimedLine>,
            activeLine: Int?,
            isThin: (TimedLine) -> Boolean = { false },
        ): Int? {
            // An out-of-range or blank active line falls back to the first line with text.
            val start = if (activeLine != null &&
                    activeLine in lines.indices && lines[activeLine].text.isNotBlank()
                ) activeLine
                else lines.indices.firstOrNull { lines[it].text.isNotBlank() } ?: return null
            // A thin line yields to the next substantive line within the lookahead.
            if (!isThin(lines[start])) return start
            // The window is clamped to lastIndex, so on the final line it is empty and start is
            // kept. For example, start 3 in 20 lines scans indices 4 through 11 and keeps 3 when
            // none qualify.
            return (start + 1..minOf(start + THIN_LOOKAHEAD, lines.lastIndex))
                .firstOrNull { lines[it].text.isNotBlank() && !isThin(lines[it]) }
                ?: start
        }

        /**
         * A blank or whitespace-only translation becomes null rather than an empty string, so the
         * card can omit the translation row.
         */
        private fun quoteOf(line: TimedLine): Quote = Quote(
            ja = truncate(line.text.trim(), QUOTE_LIMIT),
            zh = line.translation?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { truncate(it, TRANSLATION_LIMIT) },
        )

        /** Trims to [limit] codepoints and appends an ellipsis when cut. */
        fun truncate(text: String, limit: Int): String =
            if (text.codePointCount(0, text.length) <= limit) text
            else text.substring(0, text.offsetByCodePoints(0, limit)) + "…"
    }
}
