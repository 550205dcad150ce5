/*
 * Backend story reply with every field nullable; the getters below give callers empty text, an
 * empty list or false in place of null.
 */
package com.pelrefen.japanese.data.exam

data class StoryResult(
    val title: String? = null,
    val ja: String? = null,           // 日文短文
    val zh: String? = null,           // 中译
    val usedWords: List<String>? = null,
    val level: String? = null,
    val fromCache: Boolean? = null,   // 是否命中后端缓存
) {
    val titleText: String get() = title ?: ""
    val jaText: String get() = ja ?: ""
    val zhText: String get() = zh ?: ""
    val used: List<String> get() = usedWords ?: emptyList()
    val isFromCache: Boolean get() = fromCache == true
}
