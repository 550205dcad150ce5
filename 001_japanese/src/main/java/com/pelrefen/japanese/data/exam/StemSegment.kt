package com.pelrefen.japanese.data.exam

/** 一段内容：文本 + 是否被【】下划线标出。 */
data class StemSegment(val text: String, val underlined: Boolean)
