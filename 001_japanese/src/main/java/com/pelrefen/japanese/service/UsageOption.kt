package com.pelrefen.japanese.service

import androidx.compose.runtime.internal.StabilityInferred

/**
 * 单组选项。
 */
@StabilityInferred(parameters = 1)
data class UsageOption(
    val ja: String,
    val kana: String,
    val isCorrect: Boolean,
    // 错项的错误类型
    val errorKind: String? = null,
    // 「问题在哪」短旁注
    val explanation: String? = null,
    // 「怎么写」修改建议
    val fix: String? = null,
)
