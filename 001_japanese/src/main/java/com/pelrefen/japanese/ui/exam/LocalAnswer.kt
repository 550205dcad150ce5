package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.QbankAnswerResult
import com.pelrefen.japanese.data.exam.QbankConfidence
import com.pelrefen.japanese.data.exam.QbankErrorReason

/** 一次作答的本地记录：所选选项、信心、判分结果与错因。 */
data class LocalAnswer(
    val chosen: Int,
    val confidence: QbankConfidence? = null,
    val result: QbankAnswerResult? = null,
    val errorReason: QbankErrorReason? = null,
)
