/*
 * Models the item a user flags as wrong: each variant fixes its type name, id, title and module,
 * and shared getters branch on the variant to derive the translation, tokens, report query and
 * selectable problem kinds. Grammar entries have no translation, tokens or furigana kind, and only
 * Word and Grammar offer the example kind. Article lines are located by article, position and text
 * rather than by id.
 */
package com.pelrefen.japanese.data.report

import com.pelrefen.japanese.data.listen.Surface

/**
 * 标错的对象寻址：记下被标错内容的 id / 文案快照。
 *
 * 四种 target：
 *   - [Word]：单词。文案：写法有错 / 读音标错了 / 释义不对 / 例句或译文有错
 *   - [Grammar]：语法条目。文案：语法条目写错了 / 解释或译文不对 / 例句或译文有错
 *   - [ArticleLine] / [BookSentence]：一句话。文案：原文有错字 / 假名标错了 / 翻译不对
 */
sealed interface ContentReportTarget {
    val typeName: String      // word / grammar / article / book
    /**
     * Sent as target_id for every variant except ArticleLine, which always uses 0 and is located
     * through metaQuery's article_id, seq and text instead.
     */
    val targetId: Int         // article 行为 0
    val displayTitle: String  // 目标名

    /** 是否是一条整句（文章句或书中句）。 */
    val isSentence: Boolean
        get() = this is ArticleLine || this is BookSentence

    /** 要展示的中文译文；语法条目返回空串。 */
    val displayTranslation: String
        get() = when (this) {
            is Word -> translation
            is Grammar -> ""
            is ArticleLine -> sentence.translation
            is BookSentence -> sentence.translation
        }

    /** 句子（整句）target 才会有 tokens；其它返回空表。 */
    val tokens: List<Token>
        get() = when (this) {
            is ArticleLine -> sentence.tokens
            is BookSentence -> sentence.tokens
            else -> emptyList()
        }

    /**
     * 上报用的查询参数。文章句按 article_id / seq / text 定位，
     * 其它类型按 target_type / target_id 定位。
     */
    val metaQuery: Map<String, String>
        get() = when (this) {
            is ArticleLine -> mapOf(
                "target_type" to "article",
                "article_id" to articleId.toString(),
                "seq" to seq.toString(),
                "text" to sentence.text,
            )
            else -> mapOf(
                "target_type" to typeName,
                "target_id" to targetId.toString(),
            )
        }

    /** target 所属的模块。 */
    val surface: Surface

    /** 单词。 */
    data class Word(
        val id: Long,
        val text: String,
        val translation: String,
        val level: String,
        /** 假名写法。 */
        val surfaceForm: String,
        val reading: String,
        /** 例句原文。 */
        val example: String? = null,
        /** 例句中译。 */
        val exampleTranslation: String? = null,
    ) : ContentReportTarget {
        override val typeName = "word"
        /**
         * The Long id is narrowed with toInt() to fit the Int contract, and this narrowed value is
         * what metaQuery sends as target_id.
         */
        override val targetId = id.toInt()
        /**
         * The title is the written text, not surfaceForm or reading.
         */
        override val displayTitle = text
        override val surface = Surface.ModuleReport
    }

    /** 语法条目。 */
    data class Grammar(
        val id: Int,
        val title: String,
    ) : ContentReportTarget {
        override val typeName = "grammar"
        override val targetId = id
        override val displayTitle = title
        /**
         * The module tag is fixed per variant: Word uses ModuleReport, and each other variant uses
         * its own module.
         */
        override val surface = Surface.ModuleGrammar
    }

    /** 文章中的某一句。 */
    data class ArticleLine(
        val articleId: Int,
        val seq: Int,
        val sentence: Sentence,
    ) : ContentReportTarget {
        override val typeName = "article"
        /**
         * Always 0, so it never identifies an article line; metaQuery sends the article id, seq
         * and sentence text instead.
         */
        override val targetId = 0
        /**
         * Same string that metaQuery sends as "text", so the title and the locator stay in sync.
         */
        override val displayTitle = sentence.text
        override val surface = Surface.ModuleShadow
    }

    /** 书中的某一句。 */
    data class BookSentence(
        val id: Int,
        val sentence: Sentence,
    ) : ContentReportTarget {
        override val typeName = "book"
        /**
         * Unlike article lines, book sentences are addressed by their own id through target_type
         * "book" and target_id.
         */
        override val targetId = id
        override val displayTitle = sentence.text
        override val surface = Surface.ModuleLibrary
    }

    /**
     * Shared by ArticleLine and BookSentence; its translation and tokens back the
     * displayTranslation and tokens getters.
     */
    data class Sentence(
        val text: String,
        val translation: String,
        val tokens: List<Token>,
    )
    /**
     * Pairs a written form with its reading for furigana; this surface is a plain String, separate
     * from the Surface module property.
     */
    data class Token(val surface: String, val reading: String)

    /**
     * 每个 target 可上报的问题类型：
     *   - text：写法 / 原文
     *   - furigana：读音 / 假名（语法条目没有）
     *   - translation：释义 / 翻译
     *   - example：例句（仅单词和语法条目）
     */
    val kinds: List<ContentReportKind>
        get() = when (this) {
            is Word -> listOf(
                ContentReportKind("text", "写法有错"),
                ContentReportKind("furigana", "读音标错了"),
                ContentReportKind("translation", "释义不对"),
                ContentReportKind("example", "例句或译文有错"),
            )
            is Grammar -> listOf(
                ContentReportKind("text", "语法条目写错了"),
                ContentReportKind("translation", "解释或译文不对"),
                ContentReportKind("example", "例句或译文有错"),
            )
            is ArticleLine, is BookSentence -> listOf(
                ContentReportKind("text", "原文有错字"),
                ContentReportKind("furigana", "假名标错了"),
                ContentReportKind("translation", "翻译不对"),
            )
        }
}
