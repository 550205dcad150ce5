/*
 * Fills two Compose state holders with the recorder's calendar-week stats, guarding each load
 * separately so one failure leaves the other week's value intact.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.service.SessionRecorder

/**
 * 加载本周和上周统计数据
 */
private suspend fun loadWeekStats(
    recorder: SessionRecorder,
    thisWeek: MutableState<SessionRecorder.CalendarWeekStats?>,
    lastWeek: MutableState<SessionRecorder.CalendarWeekStats?>
) {
    // 加载本周统计数据
    runCatching {
        thisWeek.value = recorder.getCalendarWeekStats(0)
    }.onFailure {
        // 如果加载失败，设为null
        thisWeek.value = null
    }
    
    // 加载上周统计数据
    runCatching {
        // Runs after the first load whatever its outcome.
        lastWeek.value = recorder.getCalendarWeekStats(1)
    }.onFailure {
        // 如果加载失败，设为null
        lastWeek.value = null
    }
}
