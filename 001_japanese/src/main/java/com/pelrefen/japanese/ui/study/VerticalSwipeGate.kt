/*
 * Arbitrates vertical drags between list scrolling and moving the card overlay: acceptOverflow
 * passes leftover scroll to the card only before the list scrolls and only in the first direction,
 * and pullBack moves an offset card toward center.
 */
package com.pelrefen.japanese.ui.study

import kotlin.math.abs

/**
 * 管「列表滚动」与「竖向拉走覆盖层」两种竖向手势的裁决门。
 *
 * **手势生命周期**：每次手势开始时调用 [onGestureStart] 重置状态；一次手势内永远锁死一侧。
 */
class VerticalSwipeGate {
    private var scrolledContent = false
    /**
     * 0f means no direction is locked yet; otherwise it holds 1f or -1f from the first nonzero
     * overflow.
     */
    private var lockedSign = 0f

    fun onGestureStart() {
        scrolledContent = false
        lockedSign = 0f
    }

    /**
     * 裁决列表消费掉 [consumedY] 之后剩余的 [availableY] 哪部分可以交给卡片层平移。
     * **0f 表示完全不接管**，非零表示纳入卡片平移。
     *
     * 不变式：
     *  1. 一次手势只锁一侧，异侧 overflow 返回 0。
     *  2. 列表一旦真的消费过位移，整个手势停止接管。
     *  3. [lockedSign] 做方向锁。
     */
    fun acceptOverflow(consumedY: Float, availableY: Float): Float {
        if (consumedY != 0f) scrolledContent = true
        // Once set, scrolledContent stays true until onGestureStart resets it.
        if (scrolledContent || availableY == 0f) return 0f

        val sign = if (availableY > 0f) 1f else -1f
        if (lockedSign == 0f) lockedSign = sign
        return if (sign == lockedSign) availableY else 0f
    }

    /**
     * 判定是否需要把当前已积累的 [offsetY] 往回收：[availableY] 与 [offsetY] 反向时，
     * 卡片应当先归位。
     *
     * 返回卡片应移动的量；0 表示不触发（同向 / 卡片已归位）。
     *
     * **不变式：**
     *  1. [offsetY] 或 [availableY] 任一为 0 → 不触发。
     *  2. [availableY] 与 [offsetY] 同号（同向继续滑动）→ 不触发。
     *  3. 反向且 [availableY] 量超过把卡片拉到中心所需 → 精确归位（-[offsetY]），
     *     不把卡片甩到另一侧。
     *  4. 反向但量不超过 → 返回 [availableY]，卡片朝中心靠一段。
     */
    fun pullBack(offsetY: Float, availableY: Float): Float {
        if (offsetY == 0f || availableY == 0f) return 0f
        // A product of zero or more means the same direction; offset 30 with available -50 returns
        // -30, and with -10 returns -10.
        if (offsetY * availableY >= 0f) return 0f
        // 反向：|availableY| 不够就整量回收，超过就精确归位；绝不越过中心。
        return if (abs(availableY) <= abs(offsetY)) availableY else -offsetY
    }
}
