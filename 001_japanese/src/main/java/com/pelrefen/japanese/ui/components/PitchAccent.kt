/*
 * Splits kana into moras, reads an accent field as a nucleus number, and expands that number into
 * per-mora high/low flags plus a trailing particle flag, with a short type label; pattern and
 * label both take a mora count that moras(kana).size can supply, and the object holds no mutable
 * state.
 */
package com.pelrefen.japanese.ui.components

/**
 * 日语重音语调（pitch accent / アクセント）的解析与展示工具。
 *
 * 【高低模式（每拍一个布尔）】
 * - `true`  = 高拍（pitch high）
 * - `false` = 低拍（pitch low）
 * - 重音拍（= 重音值 n）之后的下降，因此其后第一拍为低
 *
 * 规则（末尾额外附加一个助词拍）：
 * - 平板型（n = 0）：第 1 拍低；第 2 拍起至尾高；助词高。
 *     例：ココロ → [L, H, H, (H)]
 * - 头高型（n = 1）：第 1 拍高；第 2 拍起至尾低；助词低。
 *     例：サクラ（1）→ [H, L, L, (L)]
 * - 尾高型 / 中高（2 ≤ n ≤ 拍数）：第 1 拍低；第 2 拍起至第 n 拍高；n 之后至尾低；助词低。
 *     例：コンニチハ（5，尾高）→ [L, H, H, H, H, (L)]
 */
object PitchAccent {

    // 说明：长音（ー）不在这里合并，它作为独立 mora 计数。

    // 拗音 / 小写假名：作为“前一个 mora 的一部分”跟随合并。
    private val COMBINING: Set<Char> = setOf(
        'ゃ', 'ゅ', 'ょ', 'ャ', 'ュ', 'ョ',
        'ぁ', 'ぃ', 'ぅ', 'ぇ', 'ぉ',
        'ァ', 'ィ', 'ゥ', 'ェ', 'ォ',
        'ゎ', 'ヮ'
    )

    /**
     * 将假名拆成可独立标注重音的 mora 列表。
     *
     * 拗音（きゃ）等小写假名会与前一拍**合并**为同一个 mora；空白字符被跳过。
     */
    fun moras(kana: String): List<String> {
        val out = mutableListOf<String>()
        val clean = kana.trim()
        for (ch in clean) {
            if (ch.isWhitespace()) continue
            // A small kana with no preceding mora becomes its own mora; otherwise it joins the
            // previous one, e.g. "きゃく" gives ["きゃ", "く"].
            if (ch in COMBINING && out.isNotEmpty()) {
                out[out.lastIndex] = out.last() + ch
            } else {
                out.add(ch.toString())
            }
        }
        return out
    }

    /**
     * 取重音字段中第一个非空项（以 `,`、`、`、空格分隔），
     * 仅当它是一个非负整数时返回该值，否则返回 null。
     */
    fun parse(raw: String?): Int? {
        // Only the first non-blank item is used: "2、0" yields 2, while "-1" and " " yield null.
        val first = raw?.split(',', '、', ' ')?.firstOrNull { it.isNotBlank() }?.trim() ?: return null
        val n = first.toIntOrNull() ?: return null
        return if (n >= 0) n else null
    }

    /**
     * 把重音核值展开为逐拍高低（含末尾助词）。
     * @param moraCount 本体（kana）的 mora 数
     * @param accent 重音核（0 = 平板；1..moraCount = 该拍降下）
     * @return moraCount > 0 时长度为 moraCount + 1（含助词）的列表，否则为空列表
     */
    fun pattern(moraCount: Int, accent: Int): List<Boolean> {
        if (moraCount <= 0) return emptyList()

        // An out-of-range accent is clamped, so moraCount 3 with accent 5 gives [L, H, H, L].
        val n = accent.coerceIn(0, moraCount)
        val word = (1..moraCount).map { i ->
            when (n) {
                0 -> i != 1   // 平板：第 1 拍低，第 2..N 拍高
                1 -> i == 1   // 头高：第 1 拍高，其余低
                else -> i in 2..n   // 尾高 / 中高：第 2..n 拍高，之后低
            }
        }
        // 助词：平板型保持高，其余（头高 / 尾高 / 中高）为低。
        val particle = (n == 0)
        return word + particle
    }

    /**
     * Accent 3 with moraCount 3 gives 尾高, and accent 2 with moraCount 4 gives 中高.
     */
    fun label(accent: Int, moraCount: Int): String = when {
        accent == 0 -> "平板"
        accent == 1 -> "頭高"
        accent >= moraCount -> "尾高"
        else -> "中高"
    }
}
