/*
 * A fixed set of three actions that a daily task can carry.
 */
package com.pelrefen.japanese.ui.home

enum class DailyTaskAction {
    STUDY,
    REVIEW,
    STATS,
}
