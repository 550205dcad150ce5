package com.pelrefen.japanese.data.api

// POST /api/app/billing/apple/transactions 请求体
data class AppleTransactionReportRequest(
    val jws: String
)
