/*
 * Holds a closed set of loading outcomes. Only Empty, Failed and Quota carry a message, and
 * isReady is true solely for Ready.
 */
package com.pelrefen.japanese.data.exam

sealed interface ExamLoadState {
    data object Loading : ExamLoadState
    data object Ready : ExamLoadState
    data class Empty(val message: String) : ExamLoadState
    data object NeedsLogin : ExamLoadState
    data object StaleLogin : ExamLoadState
    data object Off : ExamLoadState
    data class Failed(val message: String) : ExamLoadState
    data class Quota(val message: String) : ExamLoadState   // 额度/订阅不足
    fun isReady(): Boolean = this is Ready
}
