/*
 * Wraps one call to the shared session clock's flush as a suspend invokable, run from a coroutine.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.service.PracticeSessionClock

/**
 * 刷新当前的会话计时。
 */
internal class FlushSessionClockOnStart(
    private val sessionClock: PracticeSessionClock,
) {
    suspend operator fun invoke() {
        sessionClock.flush()
    }
}
