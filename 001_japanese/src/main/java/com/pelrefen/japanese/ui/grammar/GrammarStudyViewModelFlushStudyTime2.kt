/*
 * Awaits a single flush of the given practice session clock, nothing more.
 */
package com.pelrefen.japanese.ui.grammar

import com.pelrefen.japanese.service.PracticeSessionClock

private suspend fun flushStudyTime2(clock: PracticeSessionClock) {
    clock.flush()
}
