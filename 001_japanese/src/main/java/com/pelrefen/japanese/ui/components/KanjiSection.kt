/*
 * Describes one reading group of a kanji: its reading kind, a title and an optional note.
 */
package com.pelrefen.japanese.ui.components

import com.pelrefen.japanese.data.db.KanjiReadingKind

private data class KanjiSection(val kind: KanjiReadingKind, val title: String, val note: String?)
