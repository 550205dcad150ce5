/*
 * List categories, each pairing its raw string with a Chinese title and an empty-list hint.
 */
package com.pelrefen.japanese.data.exam

enum class QbankListKind(val raw: String, val label: String, val emptyHint: String) {
    DUE("due", "今日复习", "今天没有要复习的，明天再来"),
    WRONG("wrong", "错题重做", "还没有错题——做错的题会自动进来"),
    FAVORITES("favorites", "我的收藏", "还没收藏过题目，做题时点 ★ 就会出现在这里"),
    NOTES("notes", "我的笔记", "还没写过笔记"),
}
