package com.pelrefen.japanese.domain.model

/**
 * 拼读输入合法性判定。
 */
object SpellInputRule {

    /**
     * 拼读题输入含汉字时的提示文案。
     */
    const val KANJI_HINT = "这题要的是读音，请输入假名（不算错，改了再交）"

    /** CJK 统一汉字（含扩展 A 区 + 兼容区）与重复符号"々"——一律按汉字拦。 */
    fun containsKanji(input: String): Boolean =
        input.codePoints().anyMatch { cp ->
            cp in 0x4E00..0x9FFF || cp in 0x3400..0x4DBF ||
                cp in 0xF900..0xFAFF || cp == 0x3005
        }
}
