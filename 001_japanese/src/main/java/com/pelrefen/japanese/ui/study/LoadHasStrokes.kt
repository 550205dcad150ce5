/*
 * Sets the produced state to whether stroke-order data exists for the word's kanji, falling back
 * to its kana when kanji is null.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.ProduceStateScope

import com.pelrefen.japanese.data.db.KanjiStrokeStore
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.platform.PlatformContext

/** 查询词条（无汉字时用假名）是否有笔顺数据。 */
private suspend fun ProduceStateScope<Boolean>.loadHasStrokes(strokeContext: PlatformContext, word: Word) {
    val kanjiOrKana = word.kanji ?: word.kana
    value = KanjiStrokeStore.hasStrokeData(strokeContext, kanjiOrKana)
}
