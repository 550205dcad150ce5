/*
 * Callers suspend on ensure and branch on the ExamLoadState it returns.
 */
package com.pelrefen.japanese.data.exam

/**
 * 确保题库数据可用；可用时返回 null，否则返回要显示的加载状态。
 */
interface ExamLinker {
    suspend fun ensure(): ExamLoadState?
}
