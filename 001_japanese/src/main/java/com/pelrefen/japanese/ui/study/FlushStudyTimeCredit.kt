package com.pelrefen.japanese.ui.study

/**
 * Credits the banked active-study time for the window starting at [start].
 */
internal suspend fun StudyViewModel.flushStudyTimeCredit(elapsed: Int, start: Long) =
    creditStudyTime(elapsed, start)
