/*
 * Holds a kanji card lookup as exactly one of three states; only Ready carries the card.
 */
package com.pelrefen.japanese.ui.components

import com.pelrefen.japanese.data.db.KanjiCard

/** Load state of a kanji card. */
private sealed interface CardLoad {
    data object Loading : CardLoad
    data object Missing : CardLoad
    data class Ready(val card: KanjiCard) : CardLoad
}
