/*
 * Gives the status choices for filtering mistake entries, each with its display label.
 */
package com.pelrefen.japanese.ui.study

internal enum class MistakeStatusFilter(val label: String) {
    ALL("全部"),
    ACTIVE("待攻克"),
    RECOVERED("已恢复")
}
