/*
 * The unread count of replies to the user's reports, shared by the badge and the report centre:
 * refresh reads it from the report summary, markSeen clears it once the centre has been opened.
 */
package com.pelrefen.japanese.data.report

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ReportUnreadBadge {
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()

    /** A failed read keeps the last count. */
    suspend fun refresh() {
        try {
            _unread.value = ReportRepository.summary().unread ?: 0
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    fun markSeen() {
        _unread.value = 0
    }
}
