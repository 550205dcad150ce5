/*
 * Lists the UI branches a routed question can take and maps each one onto the coarser
 * ReviewQuestionType, with several kinds sharing one type.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.domain.model.ReviewQuestionType

enum class RoutedQuestionKind {
    FLIP,
    READING_SPELL,
    READING_CHOICE,
    DICTATION,
    SYNONYM_CHOICE,
    USAGE_CHOICE,
    PRODUCTION_SPELL;

    /** 对应的 ReviewQuestionType。 */
    val questionType: ReviewQuestionType
        get() = when (this) {
            FLIP -> ReviewQuestionType.CLASSIC
            // READING_CHOICE is grouped with the spelling kinds here, not with the choice kinds
            // under TEST.
            READING_SPELL, READING_CHOICE, PRODUCTION_SPELL -> ReviewQuestionType.SPELL
            DICTATION -> ReviewQuestionType.DICTATION
            SYNONYM_CHOICE, USAGE_CHOICE -> ReviewQuestionType.TEST
        }
}
