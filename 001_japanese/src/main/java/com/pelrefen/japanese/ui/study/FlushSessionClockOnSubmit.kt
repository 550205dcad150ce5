/*
 * Forwards to the session clock's flush, doing the same as the start and stop wrappers.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.service.PracticeSessionClock

/**
 * 答案提交后刷新会话计时。
 */
internal class FlushSessionClockOnSubmit(
    private val sessionClock: PracticeSessionClock,
) {
    suspend operator fun invoke() {
        sessionClock.flush()
    }
}
