/*
 * Splits a stem on a single 【】 pair into up to three segments, with only the bracketed text
 * underlined; any other shape comes back as one plain segment holding the whole text.
 */
package com.pelrefen.japanese.data.exam

/**
 * 考试题干/选项的【】下划线标记解析。
 *
 * 【】是考试文的结构化标记，配套下划线使用：【】内的词加下划线，外面普通。
 */
object StemMark {

    /** 按【】把文本切成 (段文本, 是否下划线) 列表。【】内短文加下划线，外面普通。 */
    fun segments(stem: String?): List<StemSegment> {
        if (stem.isNullOrEmpty()) return emptyList()
        val open = stem.indexOf('【')
        if (open < 0) return listOf(StemSegment(stem, false))
        val close = stem.indexOf('】', open + 1)
        if (close < 0) return listOf(StemSegment(stem, false))
        // 防御：若出现第二个【或】，或括号内为空，整段当普通文本（避免错乱）
        if (stem.indexOf('【', open + 1) >= 0) return listOf(StemSegment(stem, false))
        if (stem.indexOf('】', close + 1) >= 0) return listOf(StemSegment(stem, false))
        val inner = stem.substring(open + 1, close)
        if (inner.isEmpty()) return listOf(StemSegment(stem, false))
        val out = ArrayList<StemSegment>()
        val before = stem.substring(0, open)
        val after = stem.substring(close + 1)
        // For 选出【学校】的读法 this yields 选出, then 学校 underlined, then 的读法; empty parts before or after
        // are left out.
        if (before.isNotEmpty()) out.add(StemSegment(before, false))
        out.add(StemSegment(inner, true))
        if (after.isNotEmpty()) out.add(StemSegment(after, false))
        return out
    }
}
