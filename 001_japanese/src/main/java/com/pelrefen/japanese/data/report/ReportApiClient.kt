/*
 * Holds one shared ReportApi, which ShadowApiClient builds the first time api is read.
 */
package com.pelrefen.japanese.data.report

import com.pelrefen.japanese.data.listen.ShadowApiClient

/** 单例：通过 ShadowApiClient 懒创建 Retrofit 接口。 */
object ReportApiClient {
    val api: ReportApi by lazy { ShadowApiClient.create(ReportApi::class.java) }
}
