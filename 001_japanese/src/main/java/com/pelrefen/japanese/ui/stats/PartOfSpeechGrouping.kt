/*
 * Sorts words into broad part-of-speech buckets as a Kotlin Grouping, so callers can run eachCount
 * or aggregate over the source without building intermediate lists.
 */
package com.pelrefen.japanese.ui.stats

import com.pelrefen.japanese.data.db.entity.Word

import kotlin.collections.Grouping

/** 品詞文字列に含まれる文字で単語を大分類に振り分ける。 */
class PartOfSpeechGrouping(
    private val source: Iterable<Word>,
) : Grouping<Word, String> {
    override fun sourceIterator(): Iterator<Word> = source.iterator()

    /**
     * Checks run in order and the first match wins, so a string containing both 名 and 動 counts as
     * 名詞; anything matching none goes to その他.
     */
    override fun keyOf(element: Word): String = when {
        element.partOfSpeech.contains("名") -> "名詞"
        element.partOfSpeech.contains("動") -> "動詞"
        element.partOfSpeech.contains("形") -> "形容詞"
        element.partOfSpeech.contains("副") -> "副詞"
        element.partOfSpeech.contains("助") -> "助詞"
        else -> "その他"
    }
}
