package com.pelrefen.japanese.data.api

// POST /api/app/billing/apple/transactions 响应
data class AppleTransactionReportResponse(
    val ok: Boolean,
    val duplicate: Boolean = false,
    val revoked: Boolean = false,
    val granted: Boolean = false
)
