/*
 * Builds a day's mission from a MissionTemplate by copying its display and reward fields and
 * adding a completion flag, which is a var that can be flipped in place.
 */
package com.pelrefen.japanese.domain.model

import androidx.compose.ui.graphics.Color

/**
 * 今日任务：某个 [MissionTemplate] 的一份实例，带完成状态。
 */
data class DailyMission(
    /** 模板键。 */
    val id: String,
    /** 标题文案。 */
    val title: String,
    /** 任务说明。 */
    val description: String,
    /** 图标。 */
    val icon: String,
    /** 主题色。 */
    val color: Color,
    /** 完成奖励的经验值。 */
    val xpReward: Int,
    /** 是否已完成。 */
    var isCompleted: Boolean = false,
) {
    /**
     * The instance keeps no reference to the template; only copied values and the given completion
     * state remain.
     */
    companion object {
        /** 由模板组装实例，完成状态默认为未完成。 */
        fun from(
            template: MissionTemplate,
            isCompleted: Boolean = false,
        ): DailyMission = DailyMission(
            id = template.id,
            title = template.title,
            description = template.description,
            icon = template.icon,
            color = template.color,
            xpReward = template.xpReward,
            isCompleted = isCompleted,
        )
    }
}
