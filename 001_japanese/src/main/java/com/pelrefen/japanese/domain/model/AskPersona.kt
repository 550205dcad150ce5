/*
 * Holds the fixed persona text for the question-answering helper and picks one greeting and one
 * call line per day. Both pickers take the date's epoch-day count modulo their pool size, so one
 * date always maps to the same entry and consecutive days step through the pool in order. For
 * example, epoch day 19723 gives greetings[3] (19723 % 5) and callLines[1] (19723 % 6).
 */
package com.pelrefen.japanese.domain.model

import java.time.LocalDate

/**
 * “问姐”的人设：名字、头像、一句话介绍，以及按天轮换的问候语与来电白。
 *
 * 这里只放常量与文本。
 */
object AskPersona {

    /** 对外显示的名字。 */
    const val NAME: String = "妆姐"

    /** 头像用的汉字。 */
    const val AVATAR: String = "妆"

    /** 一句话人设。 */
    const val TAGLINE: String =
        "日语系学姐 · 留日回来 · 说话直接"

    /** 按天轮换的问候语池子，见 [greeting]。 */
    val greetings: List<String> = listOf(
        "想问什么？语法、句子、考题都行，拍图也可以。",
        "今天卡在哪个句子上了？",
        "别怕问得基础，基础问题我答得最起劲。",
        "把你不确定的那句原文贴过来，我来拆。",
        "中文陷阱又中招了？发过来，我告诉你日本人怎么想。",
    )

    /** 按天轮换的来电白池子，见 [callLine]。 */
    val callLines: List<String> = listOf(
        "今天一个词都没学？我可记着呢。来，五分钟。",
        "刚翻了下你的复习队列，有几个词快忘了。接个电话？",
        "问我个问题吧，今天还没人考我。",
        "中文陷阱今天那题你答了吗？没答我可要剧透了。",
        "睡前学五个词，明天的你会感谢今天的你。",
        "别装没看见。打开看一眼，就一眼。",
    )

    /** “老师来电”的时刻：20:30。 */
    const val CALL_HOUR: Int = 20
    /**
     * Paired with CALL_HOUR to give a daily call time of 20:30.
     */
    const val CALL_MINUTE: Int = 30

    /**
     * 按天轮换的问候——同一天恒为同一句，跨天换一句。
     * [date] 由调用方注入；无参版取 [LocalDate.now]。
     */
    fun greeting(date: LocalDate = LocalDate.now()): String =
        greetings[(date.toEpochDay() % greetings.size).toInt()]

    /**
     * 按天轮换的来电白——与 [greeting] 同规则（同一天恒同、跨天轮换）。
     */
    fun callLine(date: LocalDate = LocalDate.now()): String =
        callLines[(date.toEpochDay() % callLines.size).toInt()]
}
