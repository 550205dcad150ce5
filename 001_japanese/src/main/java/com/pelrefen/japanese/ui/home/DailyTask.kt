/*
 * A home-screen task that tracks progress toward a target and carries an action.
 */
package com.pelrefen.japanese.ui.home

data class DailyTask(
    val id: String,
    val label: String,
    val icon: String,
    val current: Int,
    val target: Int,
    val action: DailyTaskAction,
    val note: String? = null,
) {
    /**
     * Recomputed on each read, so it is true once current reaches target, e.g. 3 of 3.
     */
    val completed: Boolean
        get() = current >= target
}
