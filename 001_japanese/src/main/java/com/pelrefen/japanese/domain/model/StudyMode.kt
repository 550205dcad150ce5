/*
 * Lists the study modes with their Chinese labels, descriptions and icon names. Some modes are
 * gated behind a ProFeature, and that feature's own rules decide whether Pro is required and
 * whether the mode is available.
 */
package com.pelrefen.japanese.domain.model

/**
 * Study modes. The raw value is the [displayName]; icon refs are stored as strings.
 */
enum class StudyMode(
    val displayName: String,
    val description: String,
    val iconName: String,
    val proFeature: ProFeature?
) {
    CLASSIC("经典模式", "完整词卡，详细学习", "book.fill", null),
    SIMPLE("精简模式", "核心三项，快速过词", "text.alignleft", null),
    LISTEN("随身听", "锁屏可用，听力输入", "headphones", null),
    BROWSE("快速浏览", "列表浏览，快捷操作", "list.bullet", null),
    SPELL("拼写练习", "输入假名，强化记忆", "keyboard", null),
    DICTATION("听写练习", "纯听力，高难度挑战", "ear", null),
    TEST("词汇测试", "四选一，检验成果", "checkmark.circle", null),
    REVIEW("复习翻卡", "间隔复习，巩固记忆", "arrow.clockwise", null),
    SENTENCE_PUZZLE("句子拼图", "拖拽词块组成句子", "puzzlepiece.fill", null),
    FILL_BLANK("填空练习", "句子中填入正确词汇", "rectangle.and.pencil.and.ellipsis", null),
    /**
     * Only these last four modes carry a ProFeature. Every other mode always reports requiresPro
     * as false and isAvailable as true.
     */
    CHINESE_TRAP("中文陷阱", "专攻中日汉字差异", "character.textbox", ProFeature.CHINESE_TRAP),
    GRIND("死磕模式", "死磕5词，练到自动化", "dumbbell.fill", ProFeature.GRIND),
    WORKOUT("一键训练", "3轮结构化训练", "flame.fill", ProFeature.WORKOUT),
    CONJUGATION("动词变形", "学习14种动词变形", "textformat.abc", ProFeature.CONJUGATION);

    /**
     * Because the raw value is the label, changing a displayName changes the stored string and
     * makes fromRawValue return null for values saved earlier.
     */
    val rawValue: String get() = displayName

    val requiresPro: Boolean get() = proFeature?.requiresPro ?: false

    fun isAvailable(isPro: Boolean): Boolean = proFeature?.isAvailable(isPro) ?: true

    companion object {
        /** Finds the mode whose raw value (= displayName) matches [raw]. */
        fun fromRawValue(raw: String): StudyMode? = entries.firstOrNull { it.displayName == raw }
    }
}
