/*
 * Outcomes of an answered review, each with a lowercase raw string.
 */
package com.pelrefen.japanese.domain.model

enum class ReviewVerdict(val rawValue: String) {
    CORRECT("correct"),
    PARTIAL("partial"),
    SYNONYM("synonym"),
    WRONG("wrong"),
    TRIAGE("triage"),
}
