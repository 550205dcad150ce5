/*
 * Suspends until the given practice session clock's flush call returns.
 */
package com.pelrefen.japanese.ui.grammar

import com.pelrefen.japanese.service.PracticeSessionClock

private suspend fun flushStudyTime1(clock: PracticeSessionClock) {
    clock.flush()
}
