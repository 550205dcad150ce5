/*
 * Pulls short display pieces from an optional note: the distinct bracketed terms it quotes, and
 * its first non-blank sentence.
 */
package com.pelrefen.japanese.service

object ChineseTrapText {
    // Terms of up to 12 characters quoted in 「」 or 『』 brackets.
    private val quoted = Regex("[「『]([^」』]{1,12})[」』]")

    fun quotedTerms(trap: String?): List<String> {
        if (trap.isNullOrBlank()) return emptyList()
        return quoted.findAll(trap)
            .map { it.groupValues[1].trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
    }

    fun firstSentence(trap: String?, maxChars: Int = 40): String? {
        if (trap.isNullOrBlank()) return null
        // Splits at full-width and ASCII sentence ends and at newlines, and skips blank pieces.
        val first = trap.split('。', '；', ';', '\n').firstOrNull { it.isNotBlank() } ?: return null
        val cut = first.trim()
        // With the default of 40, a 50-character sentence becomes 39 characters plus an ellipsis.
        return if (cut.length > maxChars) cut.take(maxChars - 1) + "…" else cut
    }
}
