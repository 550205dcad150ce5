/*
 * Hands the session clock's final flush to the app-wide scope when the quiz screen is disposed, so
 * the flush outlives the screen's own coroutines.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.PracticeSessionClock

import kotlinx.coroutines.launch

/**
 * When the screen leaves composition, launches the session clock's wrap-up work on the
 * application-wide scope so that it is not cancelled together with the screen.
 *
 * @param app Application container providing the application scope.
 * @param sessionClock The practice session clock of this screen.
 */
fun DisposableEffectScope.ListeningQuizDisposeEffect(
    app: AppContainer,
    sessionClock: PracticeSessionClock,
): DisposableEffectResult = onDispose {
    // onDispose cannot suspend, so the suspending flush is started as a new coroutine instead of
    // being called here.
    app.applicationScope.launch {
        FlushSessionClockOnStop(sessionClock)()
    }
}
