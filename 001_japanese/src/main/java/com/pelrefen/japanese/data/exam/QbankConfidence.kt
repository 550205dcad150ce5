/*
 * Three confidence choices, each pairing a raw string with a display label and hint.
 */
package com.pelrefen.japanese.data.exam

/** 自信度三选一。 */
enum class QbankConfidence(val raw: String, val label: String, val hint: String) {
    SURE("sure", "确定", "就是它"),
    UNSURE("unsure", "犹豫", "排除法选的"),
    GUESS("guess", "蒙的", "完全不会"),
}
