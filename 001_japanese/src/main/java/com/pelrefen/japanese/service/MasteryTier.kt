/*
 * Gives each user-facing mastery stage the label text that MasteryFilter reuses for its matching
 * choices.
 */
package com.pelrefen.japanese.service

/**
 * User-facing mastery stages.
 */
enum class MasteryTier(val label: String) {
    NOT_LEARNED("\u672a\u5b66"),
    LEARNING("\u5b66\u4e60\u4e2d"),
    NEWLY_LEARNED("\u521a\u5b66\u4f1a"),
    SELF_ASSESSED("\u8fd8\u6ca1\u68c0\u9a8c"),
    FADING("\u6b63\u5728\u53d8\u6a21\u7cca"),
    SOLID("\u7262\u56fa")
}
