/*
 * Turns subtitle and reading-sentence DTOs into TimedLine values, with token timing and ruby
 * segments for each word. Other helpers here check for translations, find kanji and pick editorial
 * artwork.
 */
package com.pelrefen.japanese.data.listen

import com.pelrefen.japanese.platform.EditorialArtwork

/**
 * Returns false for an empty list, or when every translation is null or blank.
 */
val List<TimedLine>.hasAnyTranslation: Boolean get() = any { !it.translation.isNullOrBlank() }

/** 是否含 CJK 统一汉字、扩展 A 区或兼容汉字。 */
fun String.containsKanji(): Boolean = any { c ->
    val code = c.code
    // Each Char is checked on its own UTF-16 code, so supplementary-plane ideographs never match.
    code in 0x4E00..0x9FFF || code in 0x3400..0x4DBF || code in 0xF900..0xFAFF
}

fun SubtitleItemDto.toTimedLine(index: Int): TimedLine {
    // 逐词使用 words[].furigana 构造 ruby 片段；时间由毫秒换算为秒。
    val tokens = (words ?: emptyList()).mapIndexed { i, token ->
        val startS = (token.start ?: 0.0) / 1000.0
        // Example: 1500 ms becomes 1.5 s. A missing time becomes 0.0.
        val endS = (token.end ?: 0.0) / 1000.0
        // A token counts as timed only when its end is positive, so an end of 0 means it has no
        // timing.
        TimedToken(i, token.rubySegments(), startS, endS, endS > 0)
    }
    return TimedLine(
        index = index,
        start = startTime,
        end = endTime,
        text = text ?: "",
        translation = translation,
        tokens = tokens,
        fallbackSegments = emptyList(),
    )
}

private fun SubtitleTokenDto.rubySegments(): List<RubySegment> {
    // 片段拼不回原词时退回整词无注音。
    val w = word ?: ""
    val frg = furigana
    // A null or empty furigana list gives the whole word with no reading.
    if (frg.isNullOrEmpty()) return listOf(RubySegment.of(w, null))
    val segs = frg.mapNotNull { row ->
        val base = row.getOrNull(0) ?: ""
        // Each row is [base, reading]. Rows with no base or an empty base are dropped, and the
        // reading may be null.
        if (base.isEmpty()) null else RubySegment.of(base, row.getOrNull(1))
    }
    val joined = segs.joinToString("") { it.base }
    // Example: "食べる" with rows [["食","た"],["べる",null]] joins back to the word and is kept. Any
    // mismatch falls back to the whole word.
    return if (joined == w) segs else listOf(RubySegment.of(w, null))
}

fun ReadingSentenceDto.toTimedLine(index: Int): TimedLine {
    // Tokens follow wordOrder, not the order of the list.
    val ws = (words ?: emptyList()).sortedBy { it.wordOrder }
    val tokens = ws.mapIndexed { i, w ->
        TimedToken(
            index = i,
            segments = listOf(RubySegment.of(w.word ?: "", w.displayRuby())),
            start = w.startTime ?: audioStartTime,
            end = w.endTime ?: audioEndTime,
            hasTiming = w.startTime != null && (w.endTime ?: 0.0) > 0,
        )
    }
    val surface = japaneseText ?: ""
    val tokenJoined = tokens.joinToString("") { it.surface }
    // words[] 缺失或拼不出整句时回退 furigana_html。
    val showRuby = tokens.isEmpty() || tokenJoined != surface
    return TimedLine(
        index = index,
        start = audioStartTime,
        end = audioEndTime,
        text = surface,
        translation = chineseTranslation,
        tokens = if (showRuby) emptyList() else tokens,
        fallbackSegments = if (showRuby) RubyHtmlParser.segments(furiganaHtml, surface) else emptyList(),
        sourceId = id.takeIf { it > 0 },
    )
}

private fun ReadingWordDto.displayRuby(): String? {
    val r = reading?.takeIf { it.isNotEmpty() } ?: return null
    val w = word ?: ""
    // 读音与原词相同或原词不含汉字时不标注。
    if (r == w) return null
    // Example: a reading equal to its word, or "ありがとう" with no kanji, gives null.
    return if (w.containsKanji()) r else null
}

/** 按书籍 id 与标题匹配编辑推荐封面。 */
val ShadowBookDto.editorialArtwork: EditorialArtwork?
    get() = when {
        // The id and the title must both match. A null title is treated as empty, so it never
        // matches.
        id == 73 && (title ?: "").contains("yuyu", ignoreCase = true) -> EditorialArtwork.YUYU
        id == 72 && (title ?: "").contains("bite size", ignoreCase = true) -> EditorialArtwork.BITE_SIZE
        id == 54 && (title ?: "").contains("やさしいことば") -> EditorialArtwork.EASY_NEWS
        id == 52 && (title ?: "").contains("ラジオ") -> EditorialArtwork.RADIO
        else -> null
    }
