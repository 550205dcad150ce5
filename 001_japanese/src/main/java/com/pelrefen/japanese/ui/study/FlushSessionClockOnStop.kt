/*
 * Forwards to the session clock's flush, just as the start and submit wrappers do.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.service.PracticeSessionClock

/**
 * 刷新当前的会话计时。
 */
internal class FlushSessionClockOnStop(
    private val sessionClock: PracticeSessionClock,
) {
    suspend operator fun invoke() {
        sessionClock.flush()
    }
}
