/*
 * Lists the learning goals chosen during onboarding, each with a persisted raw key and display
 * text, and maps each goal to the memory dimensions it enables. fromRaw restores a goal from its
 * stored key.
 */
package com.pelrefen.japanese.domain.model

/**
 * Onboarding 选择的学习目标；决定启用的记忆维度和首页文案。
 *
 * Keep [rawValue] stable — Preferences 持久化依赖它。
 */
enum class LearningGoal(val rawValue: String, val title: String, val subtitle: String) {
    JLPT("jlpt", "我要考级", "读音 · 近义辨析 · 用法 · 听辨"),
    SPEAKING("speaking", "我要练口语", "在考级维度上再加「中文 → 日文」"),
    INTEREST("interest", "我只是兴趣", "只练「看到就懂」");

    /** 该目标启用的记忆维度。INTEREST 仅 recognition；其他目标为 5 维或 6 维。 */
    val dimensions: List<MemoryDimension>
        get() = when (this) {
            INTEREST -> listOf(MemoryDimension.RECOGNITION)
            JLPT -> listOf(
                MemoryDimension.RECOGNITION,
                MemoryDimension.READING,
                MemoryDimension.LISTENING,
                MemoryDimension.SYNONYM,
                MemoryDimension.CONTEXT,
            )
            // SPEAKING is the JLPT list with PRODUCTION appended, so a change to one list usually
            // belongs in the other as well.
            SPEAKING -> listOf(
                MemoryDimension.RECOGNITION,
                MemoryDimension.READING,
                MemoryDimension.LISTENING,
                MemoryDimension.SYNONYM,
                MemoryDimension.CONTEXT,
                MemoryDimension.PRODUCTION,
            )
        }

    companion object {
        const val PREF_KEY: String = "learning_goal"

        /**
         * A null, unknown or renamed stored key falls back to JLPT instead of failing, so changing
         * a rawValue silently moves saved users to JLPT.
         */
        fun fromRaw(raw: String?): LearningGoal =
            entries.firstOrNull { it.rawValue == raw } ?: JLPT
    }
}
