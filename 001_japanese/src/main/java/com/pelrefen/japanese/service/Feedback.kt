/*
 * Holds one answer's feedback as an immutable value. It also derives the glossed option list and
 * the panel's toggle label. A caller builds a Feedback, then calls withChoices to get a copy whose
 * choices drive both opensExpanded and toggleTitle, so toggleTitle only mentions options after
 * withChoices has run.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.ErrorType

/**
 * Rendering-agnostic feedback content (plain ZH/JA strings). The UI only shows
 * [headline] (+ [subline]) and lays out [detail]; it owns no templates.
 */
data class Feedback(
    val errorType: ErrorType?,
    val headline: String,
    val subline: String? = null,
    val detail: List<FeedbackLine> = emptyList(),
    /** Range to highlight, if any. */
    val highlight: IntRange? = null,
    /** When true, the audio for [correctAnswer] should be played. */
    val playAudio: Boolean = false,
    val correctAnswer: String = "",
    /** The entry this feedback is about. */
    val wordId: Long? = null,
    val headword: String? = null,
    /**
     * Glosses of the question's other options: the chosen word (flagged true)
     * first, then the rest (flagged false). Empty when no options were attached.
     */
    val choices: List<ChoiceGloss> = emptyList(),
) {
    /**
     * Glosses this feedback with the option words of the same question. The
     * correct word is always excluded by id; for synonym/kanji confusions the
     * chosen word is excluded by id as well. Remaining options are de-duplicated
     * by id, so two different words sharing one form still both show.
     */
    fun withChoices(
        optionWords: List<Word>,
        correctWordId: Long,
        chosenWordId: Long?,
    ): Feedback {
        // For these two error types the chosen word is removed along with the correct one. For any
        // other type, including a null errorType, it stays and is flagged below.
        val contrastShown = errorType == ErrorType.SYNONYM_CONFUSION ||
            errorType == ErrorType.KANJI_CONFUSION
        val others = optionWords.filter { word ->
            word.id != correctWordId &&
                !(contrastShown && chosenWordId != null && word.id == chosenWordId)
        }.distinctBy { it.id }

        // The word the learner actually chose floats to the front.
        val (chosen, remaining) = others.partition {
            // A null chosenWordId leaves every word in remaining, so all glosses are flagged
            // false.
            chosenWordId != null && it.id == chosenWordId
        }
        // Example: option ids 1,2,3,3 with correct 1, chosen 3 and a null errorType filter to
        // 2,3,3, dedupe to 2,3 and give glosses 3(true), 2(false).
        val glosses = chosen.map { ChoiceGloss(it, true) } +
            remaining.map { ChoiceGloss(it, false) }
        // Only choices changes, and a repeat call replaces the list rather than appending to it.
        return copy(choices = glosses)
    }

    /** True when there are choices to gloss. */
    val opensExpanded: Boolean
        get() = choices.isNotEmpty()

    /**
     * Collapsed-toggle label, describing the panel's content: the other options
     * when there are choices, otherwise "why?" when a kanji breakdown or a hint
     * line explains the answer, else the example sentences.
     */
    fun toggleTitle(hasKanjiBreakdown: Boolean): String = when {
        // Checked first, so options take precedence over a kanji breakdown or hint lines.
        choices.isNotEmpty() ->
            "为什么？· 其他 ${choices.size} 个选项是什么词"
        // With the current enum, only HINT lines satisfy this test.
        hasKanjiBreakdown || detail.any {
            it.kind != FeedbackLineKind.JA && it.kind != FeedbackLineKind.ZH
        } -> "为什么？"
        else -> "看例句"
    }
}
