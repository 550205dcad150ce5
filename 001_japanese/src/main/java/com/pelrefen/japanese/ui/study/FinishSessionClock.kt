/*
 * Reads the correct and incorrect counts from the shared state at call time and passes them to
 * finish, so later changes are not passed.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.MutableIntState
import com.pelrefen.japanese.service.PracticeSessionClock

/**
 * 练习结束时结束会话计时，并传入最终对错数。
 */
internal class FinishSessionClock(
    private val sessionClock: PracticeSessionClock,
    private val correctCount: MutableIntState,
    private val incorrectCount: MutableIntState,
) {
    suspend operator fun invoke() {
        sessionClock.finish(correctCount.intValue, incorrectCount.intValue)
    }
}
