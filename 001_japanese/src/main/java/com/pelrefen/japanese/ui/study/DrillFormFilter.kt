/*
 * Choices for which forms a drill covers, each with its Chinese display label.
 */
package com.pelrefen.japanese.ui.study

/** Drill form filter options. */
enum class DrillFormFilter(val label: String) {
    ALL("全部"),
    P0("基础"),
    CUSTOM("自定义"),
}
