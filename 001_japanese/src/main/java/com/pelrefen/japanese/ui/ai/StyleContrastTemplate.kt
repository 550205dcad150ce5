/*
 * Builds the style-contrast prompt and parses the reply into a StyleContrast. build writes the
 * marker, a one-line instruction ending in a newline, and then the user's text.
 * isStyleContrastQuestion and inputOf depend on that layout, and parse depends on the label
 * prefixes the instruction asks for.
 */
package com.pelrefen.japanese.ui.ai

/**
 * 「语体对比」AI 提问与结果的结构化工具类。
 *
 *  - [build]：含强制指令的提示词正文；
 *  - [parse]：把 AI 答案里的「敬体 / 普通体 / 口语 / 适用场合」行解析成 [StyleContrast]。
 */
object StyleContrastTemplate {

    const val MARKER = "【语体对比】"

    /**
     * parse reads these by index, so the order must stay polite, plain, casual.
     */
    val LABELS = listOf("敬体", "普通体", "口语")
    const val USAGE_LABEL = "适用场合"

    /** 提问是否以 [MARKER] 开头，即是否「语体对比」来源。 */
    fun isStyleContrastQuestion(question: String?): Boolean =
        question?.startsWith(MARKER) == true

    /** 拼出发给 AI 的提示词（含强制指令）：用户这句话 → 三种语体对比。 */
    fun build(input: String): String = buildString {
        append(MARKER)
        append("请把下面这句话分别写成日语的敬体（です・ます）、普通体（だ・である）、口语（省略 / 缩约形）三种说法，")
        append("每种一行，行首固定写「敬体：」「普通体：」「口语：」，")
        // The newline at the end of the instruction is what inputOf splits on to recover the
        // user's input.
        append("最后一行以「适用场合：」开头，各用一句话说明三种说法分别适合什么场合。不要多余的解释。\n")
        append(input.trim())
    }

    /** 从提问（见 [build]）里取出用户原话：去掉第一行的指令。 */
    fun inputOf(question: String?): String =
        (question ?: "").substringAfter('\n', "").trim()

    /** 从 AI 原始回答里抽出结构化三段；任一必要项（敬体/普通体/口语）找不到就返回 null。 */
    fun parse(answer: String?): StyleContrast? {
        // For example, "敬体：**行きます**" loses its label, the full-width colon and the bold marks,
        // leaving "行きます". A label with nothing after it gives null.
        fun pick(lines: List<String>, label: String): String? {
            val line = lines.firstOrNull { it.startsWith(label) } ?: return null
            return line.substringAfter(label)
                .trimStart(':', '：', ' ', '　')
                .replace("**", "")
                .trim()
                .ifEmpty { null }
        }

        if (answer.isNullOrBlank()) return null
        // List bullets are stripped first, so a line such as "- 敬体：…" still matches its label.
        val lines = answer.lines()
            .map { it.trim().trimStart('-', '*', '•', ' ').trim() }
            .filter { it.isNotEmpty() }
        val polite = pick(lines, LABELS[0]) ?: return null
        val plain = pick(lines, LABELS[1]) ?: return null
        val casual = pick(lines, LABELS[2]) ?: return null
        val usage = pick(lines, USAGE_LABEL)
        return StyleContrast(polite, plain, casual, usage)
    }
}
