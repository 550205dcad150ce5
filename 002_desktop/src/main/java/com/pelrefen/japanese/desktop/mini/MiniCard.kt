/*
 * Derives the display strings for one word card. With no detail, headword shows the placeholder or
 * an ellipsis, and the other fields are empty or null.
 */
package com.pelrefen.japanese.desktop.mini

import com.pelrefen.japanese.domain.model.WordDetail

/**
 * The single rendered moment, built from the current card state. Render-only;
 * the transient UI flags are passed in as [revealed]/[showRomaji].
 */
data class MiniCard(
    val detail: WordDetail?,
    val revealed: Boolean,
    val showRomaji: Boolean,
    val placeholder: String?,
) {
    val headword: String
        get() = detail?.word?.let { it.kanji ?: it.kana } ?: placeholder ?: "…"

    val reading: String
        get() {
            val w = detail?.word ?: return ""
            // Kana appears only when a different kanji form exists, so kanji 食べる with kana たべる and
            // romaji shown gives "たべる  taberu".
            return listOfNotNull(w.kana.takeIf { w.kanji != null && w.kanji != it }, w.romaji.takeIf { showRomaji })
                .joinToString("  ")
        }

    val meaning: String
        get() = detail?.word?.primaryMeaning ?: ""

    val example: String?
        get() = detail?.examples?.firstOrNull()?.sentenceJa
}
