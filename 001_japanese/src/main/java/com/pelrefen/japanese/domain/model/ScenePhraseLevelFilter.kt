/*
 * Orders lessons by an N-level cap, putting those at or easier than the cap first.
 */
package com.pelrefen.japanese.domain.model

/**
 * 场景句的 N 等级"只展示以上"过滤。
 * 默认档位 = 目标等级，夹在可选项（N5..N3）内。
 */
object ScenePhraseLevelFilter {

    /** "只 N" 的可选档。 */
    val available: List<Int> = listOf(5, 4, 3)

    /** 默认只看档 = 目标等级，限定在 3..5 之间。 */
    fun defaultCap(target: Int): Int = target.coerceIn(3, 5)

    /** cap 以内（level >= cap）的句子排在前，cap 之上（level < cap）的排在后，各自保持原顺序 */
    fun ordered(lessons: List<ScenePhraseLesson>, cap: Int): List<ScenePhraseLesson> =
        lessons.filter { it.level >= cap } + lessons.filter { it.level < cap }

    /**
     * True for lessons harder than the cap, e.g. level 3 under cap 4, which ordered() moves last.
     */
    fun isAbove(lesson: ScenePhraseLesson, cap: Int): Boolean = lesson.level < cap
}
