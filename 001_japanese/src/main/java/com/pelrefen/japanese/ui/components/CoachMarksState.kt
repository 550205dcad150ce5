/*
 * Walks through coach mark steps one at a time. The step index and done flag live in Compose
 * snapshot state, so readers recompose when they change, and finish also persists completion
 * through CoachMarks.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/**
 * 新手引导步骤机（逐步前进）。step index 用 snapshot State 保存当前步。
 */
@Stable
class CoachMarksState(
    val id: String,
    val steps: List<CoachMarkStep>,
    initiallyDone: Boolean
) {
    var stepIndex by mutableIntStateOf(0)
        internal set

    var done by mutableStateOf(initiallyDone)
        internal set

    /** 当前布局的锚点矩形。 */
    internal val anchors = mutableStateMapOf<String, Rect>()

    /**
     * An empty step list is never showing.
     */
    val isShowing: Boolean
        get() = !done && stepIndex < steps.size

    val current: CoachMarkStep?
        get() = if (isShowing) steps[stepIndex] else null

    fun next() {
        // On the last step, next finishes instead of advancing; with three steps, index 2 calls
        // finish.
        if (stepIndex + 1 >= steps.size) finish() else stepIndex++
    }

    /** 结束引导并持久化完成状态。 */
    fun finish() {
        done = true
        CoachMarks.markDone(id)
    }
}
