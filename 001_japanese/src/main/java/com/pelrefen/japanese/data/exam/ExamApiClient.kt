/*
 * Exposes one shared ExamApi. The default lazy delegate is synchronized, so concurrent first
 * callers get the same instance.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.data.listen.ShadowApiClient

/**
 * [ExamApi] 单例，首次访问时由 [ShadowApiClient] 创建。
 */
object ExamApiClient {
    val api: ExamApi by lazy { ShadowApiClient.create(ExamApi::class.java) }
}
