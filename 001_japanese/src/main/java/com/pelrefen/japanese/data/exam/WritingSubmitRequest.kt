package com.pelrefen.japanese.data.exam

/** 作文提交请求体: { text, title }。 */
data class WritingSubmitRequest(val text: String, val title: String)
