/*
 * Maps where the user came from to a default poster template and an optional completion badge.
 * forStudySession picks the scene from a session's learned and reviewed counts.
 */
package com.pelrefen.japanese.ui.components

/**
 * 返回打卡入口时的场景来源，
 * 不同场景使用不同默认模板。
 */
enum class CheckinScene {
    /** 通用兜底。 */
    GENERIC,

    /** 刚学完一组新词。 */
    NEW_WORDS,

    /** 刚学完一组（混合新词+复习）。 */
    STUDY_MIXED,

    /** 刚复习完一轮。 */
    REVIEW,

    /** 统计卡。 */
    STATS;

    /** 该场景的默认模板。 */
    val defaultTemplate: CheckinTemplate
        get() = when (this) {
            NEW_WORDS, STUDY_MIXED -> CheckinTemplate.FUJI_LAKE
            REVIEW -> CheckinTemplate.STONE_GARDEN
            STATS -> CheckinTemplate.MOMIJI
            GENERIC -> CheckinTemplate.FUJI_DUSK
        }

    /** 海报"完成事件"标签；统计卡与通用场景不展示（null）。 */
    val badge: String?
        get() = when (this) {
            NEW_WORDS -> "刚学完一组新词"
            STUDY_MIXED -> "刚学完一组"
            REVIEW -> "刚复习完一轮"
            // A null badge means the poster shows no completion label.
            STATS, GENERIC -> null
        }

    companion object {
        /** 根据新学/复习数量选场景：纯新学 / 纯复习 / 混合 三选一。 */
        fun forStudySession(learned: Int, reviewed: Int): CheckinScene = when {
            // Example: learned 5 and reviewed 0 gives NEW_WORDS. Both zero falls through to
            // STUDY_MIXED, as does any mix of the two.
            learned > 0 && reviewed == 0 -> NEW_WORDS
            learned == 0 && reviewed > 0 -> REVIEW
            else -> STUDY_MIXED
        }
    }
}
