/*
 * Turns furigana HTML into a flat list of base/reading segments with a small
 * character-by-character state machine, not a full HTML parser. segments uses the parsed result or
 * falls back to the plain text as one segment without a reading. parse sends each character to the
 * plain, base or reading buffer, depending on the current state.
 */
package com.pelrefen.japanese.data.listen

object RubyHtmlParser {

    /**
     * For example, null html with plainText "猫" yields one segment ("猫", null), and html with no
     * text between its tags yields the same fallback.
     */
    fun segments(html: String?, plainText: String): List<RubySegment> {
        val fallback = if (plainText.isEmpty()) emptyList() else listOf(RubySegment.of(plainText, null))
        if (html.isNullOrEmpty()) return fallback
        return parse(html).ifEmpty { fallback }
    }

    private fun parse(html: String): List<RubySegment> {
        val out = ArrayList<RubySegment>()
        var state = State.PLAIN
        val plain = StringBuilder()
        var rubyBase = StringBuilder()
        var rubyText = StringBuilder()
        fun flushPlain() {
            if (plain.isNotEmpty()) {
                out.add(RubySegment.of(decodeEntities(plain.toString()), null))
                plain.setLength(0)
            }
        }
        var i = 0
        while (i < html.length) {
            val ch = html[i]
            if (ch == '<') {
                // An unclosed '<' is kept as plain text, and the scan moves on by one character.
                val end = html.indexOf('>', i)
                if (end < 0) {
                    plain.append(ch); i++; continue
                }
                // Only ruby, /ruby, rt and /rt change the state; any other tag, such as rp, is
                // skipped, but its text still goes into the current buffer.
                val tag = html.substring(i + 1, end).trim().lowercase()
                when (tag) {
                    "ruby" -> {
                        flushPlain(); state = State.RUBY_BASE
                        rubyBase = StringBuilder(); rubyText = StringBuilder()
                    }
                    "/ruby" -> {
                        if (rubyBase.isNotEmpty()) {
                            out.add(RubySegment.of(decodeEntities(rubyBase.toString()), decodeEntities(rubyText.toString())))
                        }
                        rubyBase = StringBuilder(); rubyText = StringBuilder(); state = State.PLAIN
                    }
                    "rt" -> { state = State.RUBY_TEXT; rubyText = StringBuilder() }
                    "/rt" -> state = State.RUBY_BASE
                }
                i = end + 1
            } else {
                when (state) {
                    State.PLAIN -> plain.append(ch)
                    State.RUBY_BASE -> rubyBase.append(ch)
                    State.RUBY_TEXT -> rubyText.append(ch)
                }
                i++
            }
        }
        flushPlain()
        // A ruby element left open at the end of the input still yields its segment.
        if (rubyBase.isNotEmpty()) {
            out.add(RubySegment.of(decodeEntities(rubyBase.toString()), decodeEntities(rubyText.toString())))
        }
        return out
    }

    private fun decodeEntities(text: String): String {
        if (!text.contains('&')) return text
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return text.replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "\'")
            .replace("&amp;", "&")
    }

    private enum class State { PLAIN, RUBY_BASE, RUBY_TEXT }
}
