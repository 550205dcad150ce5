package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** 题目请求体 */
data class QbankQuestionRequest(
    @SerializedName("question_id") val questionId: Int,
)
