/*
 * Builds a once-a-day prompt that offers to switch to another JLPT level that has words due for
 * review. The companion's next drops levels snoozed today, names the first remaining level and
 * lists the rest in the message. Snooze and handled state are saved in a KeyValueStore as the date
 * string of the day they were set, so they lapse the next day. Callers must call snooze or
 * markHandledToday once the prompt is shown, or next keeps returning it.
 */
package com.pelrefen.japanese.domain.model

import com.pelrefen.japanese.platform.KeyValueStore
import java.time.LocalDate

/**
 * 其它等级有到期复习词时的提示：点名第一个未被暂缓的等级，其余等级只在文案里带过。
 * 一天只处理一次。
 */
data class OtherLevelReviewPrompt(
    val level: JLPTLevel,
    val count: Int,
    /** 同一天还有到期词的其它等级，供文案点名。 */
    val others: List<LevelDueCount> = emptyList(),
) {
    /**
     * The id is just the level code, so prompts for the same level share an id whatever their
     * count.
     */
    val id: String get() = level.code
    val title: String get() = "${level.code} 有 $count 个词到期了"

    val message: String
        get() {
            val base = "这些是你在 ${level.code} 学过、按记忆曲线今天该复习的词。" +
                "要现在切过去复习吗？复习完可以再切回来。"
            if (others.isEmpty()) return base
            // For example, others [N3 5, N1 2] gives the text "N3 5 个、N1 2 个".
            val list = others.joinToString("、") { "${it.level.code} ${it.count} 个" }
            return base + "\n\n另外 ${list}也到期了，可以之后在首页「切换」里选。今天不再单独问。"
        }

    companion object {
        private const val SNOOZE_KEY_PREFIX = "other_level_review_snoozed_"

        /** 记录最近一次处理提示的日期；同一天内不再弹。 */
        private const val HANDLED_KEY = "other_level_review_handled_day"

        const val CONFIRM_LABEL = "去复习"
        const val SNOOZE_LABEL = "以后再说"

        /** 今天不再为该等级提示，同时记为今天已处理。 */
        fun snooze(prefs: KeyValueStore, level: JLPTLevel, today: LocalDate = LocalDate.now()) {
            // This stores today's date string under a per-level key, and any later day compares
            // unequal, so the snooze lasts only for today.
            prefs.edit().putString(SNOOZE_KEY_PREFIX + level.code, today.toString()).apply()
            // Marking today as handled makes next return null for every level, so snoozing one
            // level silences all of them until tomorrow.
            markHandledToday(prefs, today)
        }

        fun markHandledToday(prefs: KeyValueStore, today: LocalDate = LocalDate.now()) {
            prefs.edit().putString(HANDLED_KEY, today.toString()).apply()
        }

        fun isHandledToday(prefs: KeyValueStore, today: LocalDate = LocalDate.now()): Boolean =
            prefs.getString(HANDLED_KEY, null) == today.toString()

        fun isSnoozed(prefs: KeyValueStore, level: JLPTLevel, today: LocalDate = LocalDate.now()): Boolean =
            prefs.getString(SNOOZE_KEY_PREFIX + level.code, null) == today.toString()

        /**
         * 从各级到期数里挑今天该弹的一个：跳过今天已暂缓的等级，取第一个，
         * 其余的放进 [others]。今天已处理过或没有可提示的等级时返回 null。
         */
        fun next(
            counts: List<LevelDueCount>,
            prefs: KeyValueStore,
            today: LocalDate = LocalDate.now(),
        ): OtherLevelReviewPrompt? {
            if (isHandledToday(prefs, today)) return null  // 今天已处理过，不再打扰
            // The order of counts is kept. For example, [N4 snoozed, N3 12, N2 3] gives level N3
            // with count 12 and others [N2 3].
            val pending = counts.filter { !isSnoozed(prefs, it.level, today) }
            // Empty counts, or counts where every level is snoozed, give null.
            val head = pending.firstOrNull() ?: return null
            return OtherLevelReviewPrompt(
                level = head.level,
                count = head.count,
                others = pending.drop(1),  // 其它等级在文案里点名；今天不再单独问
            )
        }
    }
}
