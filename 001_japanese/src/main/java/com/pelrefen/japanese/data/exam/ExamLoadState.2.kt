/*
 * Turns errors from exam loading into ExamLoadState values for the UI, using fixed fallback text
 * when an exception has no message, and writes warnings while swallowing any failure from the
 * logger itself.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.data.listen.ShadowApiException
import com.pelrefen.japanese.platform.AppLog

/** 把出题错误转成界面状态：未登录 / 额度用完 / 功能关闭 / 通用失败。 */
fun Throwable.toExamState(): ExamLoadState = when (this) {
    is ShadowApiException.LoginRequired -> ExamLoadState.NeedsLogin
    is ShadowApiException.Unavailable -> ExamLoadState.Off
    is ShadowApiException.QuotaExhausted -> ExamLoadState.Quota(message ?: "今天的额度用完了")
    else -> ExamLoadState.Failed(message ?: "加载失败")
}

/** 写一条警告日志，日志本身出错时忽略。 */
fun examLog(tag: String, message: String) {
    // The Result from runCatching is dropped, so any Throwable from AppLog.w never reaches the
    // caller.
    runCatching { AppLog.w(tag, message) }
}
