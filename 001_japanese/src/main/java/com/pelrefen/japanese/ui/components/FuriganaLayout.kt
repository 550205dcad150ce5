package com.pelrefen.japanese.ui.components

/** Tappable units of a furigana text and whether any of them carries a reading. */
private data class FuriganaLayout(val units: List<FuriganaTapUnit>, val hasRuby: Boolean)
