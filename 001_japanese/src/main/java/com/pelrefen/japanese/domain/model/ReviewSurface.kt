/*
 * Names where a review was answered; rawValue gives the lowercase string form.
 */
package com.pelrefen.japanese.domain.model

enum class ReviewSurface(val rawValue: String) {
    APP("app"),
    WIDGET("widget"),
    NOTIFICATION("notification"),
    WATCH("watch"),
    TRIAGE("triage"),
    EINK("eink"),
}
