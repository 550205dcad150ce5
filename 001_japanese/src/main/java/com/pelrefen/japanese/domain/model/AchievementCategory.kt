/*
 * Sorts achievements into eight kinds, each with a Chinese display name.
 */
package com.pelrefen.japanese.domain.model

enum class AchievementCategory(val displayName: String) {
    STREAK("连续打卡"),
    VOCABULARY("词汇量"),
    LEVEL("等级里程碑"),
    MODE("模式探索者"),
    ACCURACY("正确率"),
    TIME("学习时间"),
    SPEED("学习速度"),
    SOCIAL("社交分享")
}
