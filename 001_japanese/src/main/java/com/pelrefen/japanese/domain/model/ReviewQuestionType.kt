/*
 * Lists the kinds of question a review can come from, each with a lowercase raw string, and maps
 * study modes onto them.
 */
package com.pelrefen.japanese.domain.model

enum class ReviewQuestionType(val rawValue: String) {
    CLASSIC("classic"),
    SIMPLE("simple"),
    REVIEW("review"),
    SPELL("spell"),
    DICTATION("dictation"),
    FILL_BLANK("fill_blank"),
    LISTEN_QUIZ("listen_quiz"),
    SENTENCE("sentence"),
    GRIND("grind"),
    WORKOUT("workout"),
    DETAIL("detail"),
    TEST("test"),
    NOTIFICATION("notification"),
    TRIAGE("triage"),
    INTERVENTION("intervention"),
    PLACEMENT("placement"),
    CONJUGATION("conjugation"),
    UNKNOWN("unknown"),
    ;

    companion object {
        /**
         * Any mode not named here falls to UNKNOWN, and SENTENCE_PUZZLE maps to SENTENCE. This
         * mapping never produces NOTIFICATION, TRIAGE, INTERVENTION, PLACEMENT, CONJUGATION,
         * LISTEN_QUIZ or DETAIL, so callers must set those directly.
         */
        fun fromStudyMode(mode: StudyMode): ReviewQuestionType =
            when (mode) {
                StudyMode.CLASSIC -> CLASSIC
                StudyMode.SIMPLE -> SIMPLE
                StudyMode.REVIEW -> REVIEW
                StudyMode.SPELL -> SPELL
                StudyMode.DICTATION -> DICTATION
                StudyMode.FILL_BLANK -> FILL_BLANK
                StudyMode.SENTENCE_PUZZLE -> SENTENCE
                StudyMode.GRIND -> GRIND
                StudyMode.WORKOUT -> WORKOUT
                StudyMode.TEST -> TEST
                else -> UNKNOWN
            }
    }
}
