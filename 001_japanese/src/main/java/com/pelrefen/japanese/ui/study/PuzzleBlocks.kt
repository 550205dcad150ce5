/*
 * Pure list helpers for the block puzzle that never change the list they are given.
 */
package com.pelrefen.japanese.ui.study

/**
 * 词块拼图的纯逻辑（与 Compose/Android 无关）。
 */
object PuzzleBlocks {
    /**
     * 把 [block] 放进 [selected] 的第 [slot] 位（0 起）；
     * [slot] 为 null 或超出合法范围时追加到末尾。
     */
    fun <T> placeBlock(selected: List<T>, block: T, slot: Int?): List<T> {
        // The range includes size, so slot 3 on a 3-item list inserts at the end, while slot 5
        // falls through to appending.
        if (slot != null && slot in 0..selected.size) {
            return selected.toMutableList().apply { add(slot, block) }
        }
        return selected + block
    }

    /** 移除第 [index] 个已选词块；越界则原样返回。 */
    fun <T> removeBlockAt(selected: List<T>, index: Int): List<T> {
        if (index !in selected.indices) return selected
        // Filtering by position drops only that slot, even when an equal block sits elsewhere.
        return selected.filterIndexed { i, _ -> i != index }
    }
}
