/*
 * Counts down the wait before a login code may be sent again, one tick per second, and publishes
 * the seconds left (0 = may resend). cancel stops the ticking, for example when the screen leaves.
 */
package com.pelrefen.japanese.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ResendCountdown(private val scope: CoroutineScope) {
    private val _remaining = MutableStateFlow(0)
    val remaining: StateFlow<Int> = _remaining.asStateFlow()
    private var job: Job? = null

    /** 从 [seconds]（服务端给的 resend_interval）开始倒数；重复调用会重新开始。 */
    fun start(seconds: Int) {
        job?.cancel()
        _remaining.value = seconds.coerceAtLeast(0)
        job = scope.launch {
            while (_remaining.value > 0) {
                delay(1000)
                _remaining.value -= 1
            }
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }
}
