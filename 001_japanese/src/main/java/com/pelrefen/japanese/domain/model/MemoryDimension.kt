/*
 * Lists the seven memory dimensions with the raw strings that represent them.
 */
package com.pelrefen.japanese.domain.model

/**
 * 七维度记忆评估
 */
enum class MemoryDimension(val rawValue: String) {
    RECOGNITION("recognition"),
    READING("reading"),
    SYNONYM("synonym"),
    CONTEXT("context"),
    LISTENING("listening"),
    PRODUCTION("production"),
    WRITING("writing");

    companion object {
        fun fromRaw(raw: String?): MemoryDimension? {
            // A null raw value, or one with no exact match, returns null.
            return entries.firstOrNull { it.rawValue == raw }
        }
    }
}
