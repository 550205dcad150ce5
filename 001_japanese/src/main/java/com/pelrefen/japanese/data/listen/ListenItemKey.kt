/*
 * Key types that tag an integer id with its content kind, kept as a raw string.
 */
package com.pelrefen.japanese.data.listen

/**
 * 把内容类型编进 key（"article:<id>" / "chapter:<id>"），使文章与章节的同名整数 id 互不冲突。
 */
sealed class ListenItemKey(val raw: String) {
    class Article(id: Int) : ListenItemKey("article:$id")
    class Chapter(id: Int) : ListenItemKey("chapter:$id")
}
