/*
 * Holds a fixed table of Japanese particles, each paired with a grammatical category, a meaning
 * and example sentences glossed in Chinese, and answers lookups against it. lookup screens input
 * by length and script before touching the map, so only short all-hiragana strings can ever match.
 */
package com.pelrefen.japanese.service

object JapaneseParticleTable {
    /**
     * Each key equals its entry's first field; the longest keys have two characters, such as "から",
     * so lookup's 1..3 length bound admits every entry.
     */
    private val table: Map<String, JapaneseParticle> = mapOf(
        "が" to JapaneseParticle("が", "格助词", "主格，标示主语", listOf("猫が好きだ —— 喜欢猫", "雨が降る —— 下雨")),
        "を" to JapaneseParticle("を", "格助词", "宾格，标示动作对象/移动经过点", listOf("本を読む —— 读书", "橋を渡る —— 过桥")),
        "に" to JapaneseParticle("に", "格助词", "方向 / 时间 / 对象 / 存在地点", listOf("学校に行く —— 去学校", "7時に起きる —— 7 点起床")),
        "で" to JapaneseParticle("で", "格助词", "动作发生地 / 手段 / 原因", listOf("学校で勉強する —— 在学校学习", "電車で行く —— 坐电车去")),
        "と" to JapaneseParticle("と", "格助词 / 并列助词", "共事者 / 引用 / 并列", listOf("友達と話す —— 跟朋友说话", "リンゴとバナナ —— 苹果和香蕉")),
        "へ" to JapaneseParticle("へ", "格助词", "方向，比 に 更强调方向性", listOf("東京へ行く —— 去东京")),
        "の" to JapaneseParticle("の", "格助词", "所属 / 修饰 / 名词化", listOf("私の本 —— 我的书", "走るのが好き —— 喜欢跑步")),
        "は" to JapaneseParticle("は", "副助词", "标示主题，与 が 对立", listOf("私は学生です —— 我是学生", "今日は寒い —— 今天很冷")),
        "も" to JapaneseParticle("も", "副助词", "类推追加：也", listOf("私も行く —— 我也去")),
        "か" to JapaneseParticle("か", "终助词", "疑问 / 选择", listOf("元気ですか —— 你好吗", "赤か青 —— 红或蓝")),
        "ね" to JapaneseParticle("ね", "终助词", "确认 / 征求同意", listOf("いい天気ですね —— 天气真好啊")),
        "よ" to JapaneseParticle("よ", "终助词", "强调 / 告知", listOf("これ美味しいよ —— 这个很好吃哦")),
        "から" to JapaneseParticle("から", "格助词 / 接续助词", "起点 / 原因", listOf("駅から歩く —— 从车站走来", "忙しいから行けない —— 因为忙去不了")),
        "まで" to JapaneseParticle("まで", "格助词 / 副助词", "终点 / 极端例", listOf("駅まで歩く —— 走到车站", "子供まで笑った —— 连小孩都笑了")),
        "だけ" to JapaneseParticle("だけ", "副助词", "限定：只", listOf("一人だけ来た —— 只来了一个人")),
        "でも" to JapaneseParticle("でも", "副助词", "例举 / 极端", listOf("お茶でも飲もう —— 喝点茶吧")),
        "て" to JapaneseParticle("て", "接续助词", "动词连接 / 方式 / 先后", listOf("食べて寝る —— 吃完睡")),
        "けど" to JapaneseParticle("けど", "接续助词", "转折：但是", listOf("高いけど買う —— 虽然贵但买")),
    )

    fun lookup(text: String): JapaneseParticle? {
        // Empty strings and anything over three characters return null at once; "ですか" passes here
        // but then misses the table.
        if (text.length !in 1..3) return null
        // 只查全部由平假名组成的文本
        if (!text.all { it in '\u3040'..'\u309F' }) return null
        // Exact match only: "がは" returns null, with no prefix or partial matching.
        return table[text]
    }
}
