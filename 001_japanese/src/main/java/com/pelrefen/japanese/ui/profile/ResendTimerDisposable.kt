/*
 * Ties a resend countdown to a Compose disposable effect, so leaving the composition cancels the
 * timer.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.runtime.DisposableEffectResult

import com.pelrefen.japanese.service.ResendCountdown

class ResendTimerDisposable(
    private val resendTimer: ResendCountdown,
) : DisposableEffectResult {
    override fun dispose() {
        resendTimer.cancel()
    }
}
