/*
 * Parses a reading string into ruby segments and picks the segments a sentence is rendered with.
 * forSentence calls segments and keeps the result only when its bases, joined, equal the sentence
 * exactly. Otherwise it falls back to plain, one segment per character, and either list then goes
 * through attachingClosingPunctuation. The only shared data is the fixed CLOSING_PUNCTUATION set,
 * so each method depends on its arguments alone.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.data.listen.RubySegment

/**
 * 把句子配上假名注音（ruby segments）。数据来源：`reading` 字段。
 *
 * 它只做 `reading` → segments 的纯计算，不发声。
 *
 * `reading` 中形如 `机械(きかい)` 的汉字后接 `(ruby)` 的标记被解析为注音段；
 * 半角空格在解析前被剥掉。
 *
 * 其余字符（假名、符号、缺注音的汉字）原样逐字落成「无注音段」。
 */
object RubyReading {

    /** 闭合标点：需要吸附到前一段尾部，不能独立成段。 */
    private val CLOSING_PUNCTUATION = setOf(
        "。","、","，","．","！","？","」","』","）","】","…","‥",
    )

    /**
     * 把单段 `reading` 解析为 RubySegment 列表（不吸附闭合标点）。
     * 渲染整句应走 [forSentence]。
     */
    fun segments(reading: String?): List<RubySegment> {
        // A null or empty reading gives an empty list, which forSentence treats as a failed
        // alignment.
        if (reading.isNullOrEmpty()) return emptyList()

        // 先剥掉半角空格（0x20）再解析，空格不进段落列表。
        val text = reading.replace(" ", "")

        val out = ArrayList<RubySegment>()
        // 当前正在累积的汉字基字缓冲（遇到 `(` 才决定它是假名还是纯汉字）。
        val kanjiRun = StringBuilder()

        // Kanji wait in kanjiRun until the next character decides: an opening bracket makes the
        // whole run one ruby segment, anything else spills it out as single-character plain
        // segments.
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            when {
                isKanji(ch) -> {
                    kanjiRun.append(ch)
                    i += 1
                }
                (ch == '(' || ch == '（') && kanjiRun.isNotEmpty() -> {
                    // 找到匹配的 `)` 才算一个 ruby 段；没找到就当普通字符吐出。
                    val close = text.indexOfAny(charArrayOf(')', '）'), i + 1)
                    // The search takes the first closing bracket of either width, so 机械(きかい） still
                    // pairs; a bracket with no kanji before it went to the else branch instead.
                    if (close > 0) {
                        val ruby = text.substring(i + 1, close)
                        out.add(RubySegment(base = kanjiRun.toString(), ruby = ruby))
                        kanjiRun.setLength(0)
                        i = close + 1
                    } else {
                        // With no closing bracket anywhere after it, the run and the bracket both
                        // become plain segments and scanning goes on past the bracket.
                        flushKanjiAsPlain(kanjiRun, out)
                        out.add(RubySegment(base = ch.toString(), ruby = null))
                        i += 1
                    }
                }
                else -> {
                    // 非汉字、非有效 ruby 起点：把累积的汉字当普通段吐出。
                    flushKanjiAsPlain(kanjiRun, out)
                    out.add(RubySegment(base = ch.toString(), ruby = null))
                    i += 1
                }
            }
        }
        // 末尾残留的汉字：当普通段吐出（缺注音时渲染仍正确，只是头顶空）。
        flushKanjiAsPlain(kanjiRun, out)

        return out
    }

    /** 把整句纯文本直接拆成单字素段（无注音）。 */
    fun plain(sentence: String): List<RubySegment> =
        sentence.map { RubySegment(base = it.toString(), ruby = null) }

    /**
     * 按一句话生成渲染用的 segments。
     *
     * `reading` 解析出的段拼回后与句子一致 → 用它；否则退回单字素段。最后吸附闭合标点。
     */
    fun forSentence(sentence: String, reading: String?): List<RubySegment> {
        val aligned = segments(reading)
        // A sentence containing a space, or a reading whose kanji differ from the sentence, fails
        // this check; reading 机械(きかい)。 joins to 机械。 and matches sentence 机械。.
        val alignedOk = aligned.isNotEmpty() &&
            aligned.joinToString("") { it.base } == sentence
        val chosen = if (alignedOk) aligned else plain(sentence)
        return attachingClosingPunctuation(chosen)
    }

    /**
     * 々, 〆, ヵ and ヶ count as kanji, so they join the run before them and share its ruby, as in
     * 人々(ひとびと).
     */
    internal fun isKanji(ch: Char): Boolean {
        val code = ch.code
        return (code in 0x4E00..0x9FFF) ||     // CJK 统一汉字
            (code in 0x3400..0x4DBF) ||        // CJK 扩展 A
            code == 0x3005 ||                   // 々
            code == 0x3006 ||                   // 〆
            code == 0x30F5 ||                   // ヵ
            code == 0x30F6                      // ヶ
    }

    /**
     * 闭合标点不能独立成段（否则会单独落到下一行行首，形成"孤儿括号"），
     * 把它吸附到前一段尾部，让它和前字作为一个整体，
     * **且不允许任何空格夹在其中**（尤其是前字与闭合标点之间）。
     *
     * 仅当前一段是无注音段、且当前段是单字符闭合标点时才合并，避免破坏其它标点。
     */
    fun attachingClosingPunctuation(segments: List<RubySegment>): List<RubySegment> {
        val out = ArrayList<RubySegment>(segments.size)
        for (seg in segments) {
            val prev = out.lastOrNull()
            // Only a plain previous segment absorbs: after 机械 with ruby きかい the 。 stays separate,
            // while は followed by 。 becomes は。.
            val isClosing = prev != null &&
                prev.ruby == null &&
                seg.ruby == null &&
                seg.base.length == 1 &&
                seg.base in CLOSING_PUNCTUATION
            if (isClosing) {
                // 把闭合标点直接拼进前一段的 base，不留任何空格。
                out[out.lastIndex] = RubySegment(base = prev!!.base + seg.base, ruby = null)
            } else {
                out.add(seg)
            }
        }
        return out
    }

    /**
     * Each buffered kanji becomes its own plain segment, and the buffer is cleared so scanning can
     * append again.
     */
    private fun flushKanjiAsPlain(kanjiRun: StringBuilder, out: MutableList<RubySegment>) {
        if (kanjiRun.isEmpty()) return
        for (c in kanjiRun) {
            out.add(RubySegment(base = c.toString(), ruby = null))
        }
        kanjiRun.setLength(0)
    }
}
