/*
 * Holds one immutable screen state for grammar practice. It pairs a card deck walked by index with
 * a lesson queue walked step by step, and every display value is derived on read from these
 * fields. Lesson progress runs through nextLessonStep, which isLastLessonStep also calls, so
 * changing the step order changes both advancing and end detection.
 */
package com.pelrefen.japanese.ui.grammar

import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.GrammarCard
import com.pelrefen.japanese.data.exam.GrammarLesson
import com.pelrefen.japanese.data.exam.GrammarLessonQuestion

/**
 * 练习中一屏的全部状态。
 */
data class GrammarStudyUi(
    /**
     * 练习模式；"review" = 今日复习。
     */
    val mode: String,
    val level: String?,
    val phase: StudyPhase = StudyPhase.LOADING,
    val gate: ExamLoadState = ExamLoadState.Loading,
    val cards: List<GrammarCard> = emptyList(),
    val index: Int = 0,
    // ── 翻面 ──
    val flipped: Boolean = false,
    val revealedTranslation: Boolean = false,
    // ── 选择题作答 ──
    val picked: Int? = null,
    val pickedCorrect: Boolean? = null,
    /** 当前卡片可以评级。 */
    val canRate: Boolean = false,
    /** 等待点「下一个」。 */
    val awaitingNext: Boolean = false,
    /** 来自今日计划（标题显示「今日语法」）。 */
    val planned: Boolean = false,
    val rightCount: Int = 0,
    val wrongCount: Int = 0,
    val busy: Boolean = false,
    val toast: String? = null,
    // ── 课程：讲解 / 对比 / 小题 ──
    val lessonQueue: List<GrammarLesson> = emptyList(),
    val lessonIndex: Int = 0,
    val lessonStep: LessonStep = LessonStep.Intro,
    val lessonPicked: Int? = null,
    val lessonRight: Int = 0,
    val lessonAnswered: Int = 0,
    val lessonOnly: Boolean = false,
    /** 非空时直接用作标题。 */
    val customTitle: String? = null,
) {
    val isReview get() = mode == "review"
    /**
     * Null when index is past the end or cards is empty, for example index 3 with 3 cards.
     */
    val current get() = cards.getOrNull(index)
    val total get() = cards.size

    /**
     * The first matching branch wins. An empty customTitle falls through, so review mode shows its
     * own title even when planned is true.
     */
    val title: String get() = when {
        !customTitle.isNullOrEmpty() -> customTitle
        isReview -> "语法 · 今日复习"
        planned -> "今日语法"
        level != null -> "语法练习 · $level"
        else -> "语法练习"
    }

    val pickedChoiceName: String?
        get() {
            // Null when nothing is picked, there is no current card, or no choice has the picked
            // id.
            val id = picked ?: return null
            return current?.choices?.find { it.id == id }?.name
        }

    /**
     * Total 0 means the deck had no cards at all, not that every card was done.
     */
    val finishedTitle get() = if (total == 0) "这里现在没有要练的" else "这一轮完成"
    val finishedHint get() =
        if (isReview && total == 0) "到期的语法点会在这里出现，明天再来看看。" else null

    // ── 课程 ──
    val currentLesson get() = lessonQueue.getOrNull(lessonIndex)
    /** 当前正在作答的小题（讲解 / 对比步骤不是小题 → null）。 */
    val currentLessonQuestion: GrammarLessonQuestion?
        get() {
            val l = currentLesson ?: return null
            return when (val s = lessonStep) {
                // Returning null here also makes canAdvanceLesson true, so explanation steps never
                // wait for a pick.
                LessonStep.Intro, LessonStep.Contrast -> null
                is LessonStep.Question -> l.questions.getOrNull(s.index)
            }
        }
    /** 当前小题是否答对（未答 null）。 */
    val lessonPickedCorrect: Boolean?
        get() = currentLessonQuestion?.let { q -> lessonPicked?.let { it in q.correct } }
    /** 能否点「继续」：讲解步骤随时可继；小题必须先选。 */
    val canAdvanceLesson: Boolean get() = currentLessonQuestion == null || lessonPicked != null
    /** 是否停在最后一课的最后一步。 */
    val isLastLessonStep: Boolean
        get() {
            val l = currentLesson ?: return false
            // With an empty queue, currentLesson is null, so this returns false rather than true.
            return lessonIndex == lessonQueue.size - 1 && nextLessonStep(lessonStep, l) == null
        }

    companion object {
        /**
         * 课程的下一步：讲解 → (有对比则) 对比 → 每张小题 → null（结束）。
         */
        fun nextLessonStep(step: LessonStep, lesson: GrammarLesson): LessonStep? {
            // An out-of-range index gives null, so a lesson with no questions ends right after
            // Intro or Contrast.
            fun question(i: Int): LessonStep? =
                if (i in lesson.questions.indices) LessonStep.Question(i) else null
            return when (step) {
                // With a contrast and 2 questions the order is Intro, Contrast, Question(0),
                // Question(1), then null.
                LessonStep.Intro -> if (lesson.hasContrast) LessonStep.Contrast else question(0)
                LessonStep.Contrast -> question(0)
                is LessonStep.Question -> question(step.index + 1)
            }
        }
    }
}
