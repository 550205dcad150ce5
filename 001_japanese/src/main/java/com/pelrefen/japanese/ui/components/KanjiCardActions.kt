/*
 * Bundles the callbacks a kanji card uses to show strokes, open a word or kanji, speak text and
 * play a word.
 */
package com.pelrefen.japanese.ui.components

import com.pelrefen.japanese.data.db.entity.Word

private class KanjiCardActions(
    val onShowStrokes: () -> Unit,
    val onOpenWord: (Long) -> Unit,
    val onOpenKanji: (Char) -> Unit,
    val onSpeak: (String) -> Unit,
    val onPlayWord: (Word) -> Unit,
)
