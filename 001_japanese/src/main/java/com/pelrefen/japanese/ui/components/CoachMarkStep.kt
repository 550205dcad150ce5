package com.pelrefen.japanese.ui.components

/**
 * 新手引导的单个步骤。
 */
data class CoachMarkStep(
    /** 锚点 key。 */
    val anchorKey: String,
    val title: String,
    /** 正文说明。 */
    val body: String
)
