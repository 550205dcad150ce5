/*
 * Callers suspend on ensure and branch on the ExamLoadState it returns.
 */
package com.pelrefen.japanese.data.exam

/**
 * 确保题库数据可用，并返回当前的加载状态。
 */
interface ExamLinker {
    suspend fun ensure(): ExamLoadState
}
