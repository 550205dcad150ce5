/*
 * Cleans one imported field (an Anki note field or a CSV cell) down to plain text: sound and
 * cloze markup, HTML tags and entities are removed, line breaks become spaces and whitespace is
 * collapsed.
 */
package com.pelrefen.japanese.service

object ImportTextCleaner {
    private val sound = Regex("""\[sound:[^\]]*]""")
    private val cloze = Regex("""\{\{c\d+::(.*?)(::[^}]*)?}}""")
    private val lineBreak = Regex("""(?i)<br\s*/?>|</div>|</p>""")
    private val tag = Regex("""<[^>]*>""")
    private val numericEntity = Regex("""&#(x?[0-9A-Fa-f]+);""")
    private val whitespace = Regex("""\s+""")

    private val namedEntities = mapOf(
        "&nbsp;" to " ", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&apos;" to "'", "&amp;" to "&",
    )

    fun clean(raw: String): String {
        var s = sound.replace(raw, "")
        s = cloze.replace(s) { it.groupValues[1] }
        s = lineBreak.replace(s, " ")
        s = tag.replace(s, "")
        s = numericEntity.replace(s) { m ->
            val v = m.groupValues[1]
            val code = if (v.startsWith("x") || v.startsWith("X")) v.drop(1).toIntOrNull(16) else v.toIntOrNull()
            code?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) } ?: m.value
        }
        // &amp; is decoded last, so "&amp;lt;" stays the literal text "&lt;".
        for ((entity, text) in namedEntities) s = s.replace(entity, text)
        return whitespace.replace(s.replace('\u00A0', ' '), " ").trim()
    }
}
