/*
 * Three fixed categories, each with a display title and a note that may be empty.
 */
package com.pelrefen.japanese.service

enum class ArticleWordCategory(val title: String, val note: String) {
    LONG_TERM("值得长期记住", ""),
    READING_HINT("我会在阅读时帮你提示", "不进复习队列"),
    SKIP("可以直接放过", "专名与一次性低频词")
}
