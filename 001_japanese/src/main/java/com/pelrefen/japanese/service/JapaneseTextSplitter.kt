/*
 * Breaks free Japanese text into word-like tokens in two passes: a split on whitespace and
 * punctuation, then, for each piece longer than four characters, a split at every change of
 * script. Short hiragana runs are then re-attached to a preceding kanji run. characterType is the
 * one classifier behind both the split and the merge.
 */
package com.pelrefen.japanese.service

internal object JapaneseTextSplitter {

    // 分隔符：空白、日语/英文标点、各种括号、换行
    private val separators = Regex(
        "[\\s.,;:!?、。！？「」『』（）()・\\n\\r\\t]+",
    )

    fun splitJapaneseText(text: String): List<String> {
        // Empty or separator-only input yields an empty list.
        return text.split(separators)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .flatMap { splitByCharacterType(it) }
    }

    // 按 Unicode 字符类型拆分，处理日语文本中无空格分隔的情况
    private fun splitByCharacterType(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        // 短文本（≤4字符）不拆分
        if (text.length <= 4) return listOf(text)

        val segments = mutableListOf<String>()
        val buffer = StringBuilder()
        var currentType: CharacterType? = null

        for (char in text) {
            val type = characterType(char)
            // currentType is null only for the first character, so an empty buffer is never
            // flushed.
            if (currentType != null && currentType != type && buffer.isNotEmpty()) {
                segments.add(buffer.toString())
                buffer.clear()
            }
            buffer.append(char)
            currentType = type
        }
        if (buffer.isNotEmpty()) {
            segments.add(buffer.toString())
        }

        // 合并：汉字 + 及其后紧接的短平假名序列（助词/词尾）合并为一个词
        // 例如 ['笑顔', 'で'] → ['笑顔で']
        val result = mutableListOf<String>()
        for (segment in segments) {
            val last = result.lastOrNull()
            // For "学校では勉強", the segments are "学校", "では" and "勉強"; "では" joins the kanji before it,
            // giving "学校では" and "勉強". A hiragana run of four or more characters, such as "ください",
            // stays separate.
            if (last != null &&
                last.lastOrNull()?.let { characterType(it) } == CharacterType.Kanji &&
                segment.firstOrNull()?.let { characterType(it) } == CharacterType.Hiragana &&
                segment.length <= 3
            ) {
                result[result.lastIndex] = last + segment
            } else {
                result.add(segment)
            }
        }
        return result
    }

    private enum class CharacterType { Kanji, Hiragana, Katakana, Other }

    /**
     * Works on single UTF-16 units, so kanji outside the Basic Multilingual Plane arrive as
     * surrogate halves and fall to Other.
     */
    private fun characterType(c: Char): CharacterType {
        val code = c.code
        return when {
            code in 0x4E00..0x9FFF -> CharacterType.Kanji      // CJK Unified Ideographs
            code in 0x3400..0x4DBF -> CharacterType.Kanji      // CJK Extension A
            code in 0x3040..0x309F -> CharacterType.Hiragana
            // This range includes the long-vowel mark ー, so "ラーメン" stays one katakana run.
            code in 0x30A0..0x30FF -> CharacterType.Katakana
            else -> CharacterType.Other
        }
    }
}
