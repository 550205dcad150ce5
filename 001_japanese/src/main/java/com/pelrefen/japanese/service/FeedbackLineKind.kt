/*
 * Classifies detail lines; any kind other than JA or ZH makes toggleTitle offer an explanation.
 */
package com.pelrefen.japanese.service

enum class FeedbackLineKind {
    JA, ZH, HINT
}
