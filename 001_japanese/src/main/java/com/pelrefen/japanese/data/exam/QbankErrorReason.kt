/*
 * Fixed error reasons, each pairing a stored raw value with a display label.
 */
package com.pelrefen.japanese.data.exam

/** 错因。raw = 原始取值，label = 显示文案。 */
enum class QbankErrorReason(val raw: String, val label: String) {
    WORD("word", "不认识这个词"),
    GRAMMAR("grammar", "语法没掌握"),
    MISREAD("misread", "读错题干"),
    TIME("time", "时间不够"),
    CARELESS("careless", "粗心看错"),
}
