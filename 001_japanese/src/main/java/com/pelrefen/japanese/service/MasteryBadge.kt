/*
 * Pairs a badge's display text with a tier, where a null tier means suspected known.
 */
package com.pelrefen.japanese.service

/**
 * 单词徽章。label 是显示文字，tier 是掌握评级；
 * tier == null 表示疑似已会。
 */
data class MasteryBadge(val label: String, val tier: MasteryTier?) {
    val isSuspectedKnown: Boolean get() = tier == null
}
