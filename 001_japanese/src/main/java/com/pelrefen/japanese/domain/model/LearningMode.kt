/*
 * Defines the two learning modes, each with a persisted raw key, display strings, an icon name, an
 * ARGB colour with full alpha and feature labels. fromRawValue turns a stored key back into a
 * mode.
 */
package com.pelrefen.japanese.domain.model

/**
 * 学习模式枚举 - 支持脑力和体力两种学习模式
 */
enum class LearningMode(
    val rawValue: String,
    val displayName: String,
    val subtitle: String,
    val description: String,
    val iconName: String,
    val color: Long,
    val features: List<String>
) {
    /** 脑力模式：理解优先，深度记忆 */
    BRAIN(
        rawValue = "brain",
        displayName = "脑力模式",
        subtitle = "理解优先，深度记忆",
        description = "经典背词 + 复习翻卡 + 随身听，适合喜欢理解后记忆的学习者",
        iconName = "brain.head.profile",
        color = 0xFF3B82F6L, // Blue
        features = listOf("经典背词", "复习翻卡", "随身听")
    ),

    /** 体力模式：速度优先，高效刷词 */
    PHYSICAL(
        rawValue = "physical",
        displayName = "体力模式",
        subtitle = "速度优先，高效刷词",
        description = "一键训练 + 死磕5词 + 拼写练习，适合喜欢高强度刷题的学习者",
        iconName = "flame.fill",
        color = 0xFFEF4444L, // Red
        features = listOf("一键训练", "死磕5词", "拼写练习")
    );

    companion object {
        /** 从 rawValue 获取对应模式 */
        fun fromRawValue(raw: String?): LearningMode {
            // A null or unrecognised key yields BRAIN. The match on rawValue is exact, so a key
            // that differs only in letter case also falls back.
            return entries.find { it.rawValue == raw } ?: BRAIN
        }
    }
}
