/*
 * Splits a raw article title into an optional series, a headline and a trailing Chinese-style date
 * so the UI can show them apart. parse is the only entry point and works in a single pass over the
 * trimmed text: it strips the date, cuts at the first separator, and picks which side is the
 * series.
 */
package com.pelrefen.japanese.data.listen

/**
 * 文章标题 = 系列 ｜ 标题 + 发布日期（规则驱动）。
 *
 * 规则：
 *  1. 取末尾 `YYYY年M月D日`（中文日期）→ 发稿日期；剩余为主标题。
 *  2. 主标题按首个分隔符（`｜| — –`）切：决定「系列」与「标题」，后半含集号而前半不含时后半作系列；
 *     无分隔符则无系列。
 *  3. 剥离后标题为空 → 使用完整原标题。
 *
 * 纯文本拼接显示；系列/标题加粗由 UI 处理。
 */
data class ArticleTitle(
    val headline: String,
    val series: String?,
    val year: Int?,
    val month: Int?,
    val day: Int?,
) {
    /**
     * Year is not required, so a title with a month and day shows a date even if the year is null.
     */
    val hasDate: Boolean get() = month != null && day != null
    val dateText: String?
        get() = if (month != null && day != null) "${month}月${day}日" else null

    companion object {
        private val DATE_PATTERN = Regex("""(\d{4})\s*年\s*(\d{1,2})\s*月\s*(\d{1,2})\s*日\s*$""")
        private val SEPARATORS = setOf('｜', '|', '—', '–')
        // 含集号：第N期/回/話/集、Vol./Ep. N、#N
        private val EPISODE_PATTERN =
            Regex("""(第\s*\d+\s*[期回話集]|(?:Ep|EP|ep|Vol|vol)\.?\s*\d+|#\d+)\s*$""")

        fun parse(raw: String): ArticleTitle {
            val full = raw.trim()
            var body = full
            var y: Int? = null
            var m: Int? = null
            var d: Int? = null
            // Only a date at the very end matches because the pattern is anchored to the end; the
            // text before it becomes the body.
            DATE_PATTERN.find(full)?.let {
                y = it.groupValues[1].toIntOrNull()
                m = it.groupValues[2].toIntOrNull()
                d = it.groupValues[3].toIntOrNull()
                body = full.substring(0, it.range.first)
            }
            // Separators and spaces left before the removed date are stripped, so "Talk ｜" becomes
            // "Talk".
            val main = body.trim().trimEnd { ch -> ch in SEPARATORS || ch.isWhitespace() }.trim()

            var headline = main
            var series: String? = null
            // Only the first separator splits; any later ones stay inside the after part.
            val sep = main.indexOfFirst { ch -> ch in SEPARATORS }
            if (sep >= 0) {
                val before = main.substring(0, sep).trim()
                val after = main.substring(sep + 1).trim()
                // If either side is empty, the whole main text stays the headline and there is no
                // series.
                if (before.isNotEmpty() && after.isNotEmpty()) {
                    // 后半含集号而前半不含时，后半作系列；否则按习惯：系列｜标题（前为系列）。
                    val seriesLast = EPISODE_PATTERN.containsMatchIn(after) &&
                        !EPISODE_PATTERN.containsMatchIn(before)
                    series = if (seriesLast) after else before
                    headline = if (seriesLast) before else after
                }
            }
            // A title that was only a date leaves an empty headline, so the full trimmed raw text
            // is used instead.
            return ArticleTitle(headline.ifEmpty { full }, series, y, m, d)
        }
    }
}
