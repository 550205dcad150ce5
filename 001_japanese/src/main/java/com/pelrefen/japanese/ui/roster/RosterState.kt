/*
 * Roster load state; out T lets the Nothing-typed Loading and Failed fit any RosterState<T>.
 */
package com.pelrefen.japanese.ui.roster

sealed interface RosterState<out T> {
    /** 加载中 */
    data object Loading : RosterState<Nothing>

    /** 加载失败 */
    data object Failed : RosterState<Nothing>

    /** 已就绪(rows 可为空) */
    data class Ready<T>(val rows: List<T>) : RosterState<T>
}
