/*
 * Lists every achievement the app can award. Each constant bundles a string id, a Chinese title
 * and description, its category and a badge colour held as a Long. Constants are declared in
 * category groups, and forCategory recovers one group by filtering the entries. Adding a constant
 * with the right category is therefore enough for it to appear in that group's list.
 */
package com.pelrefen.japanese.domain.model

/**
 * 成就类型枚举
 */
enum class AchievementType(
    val id: String,
    val displayName: String,
    val description: String,
    val category: AchievementCategory,
    val color: Long
) {
    // 连续打卡
    STREAK_7("streak_7", "坚持一周", "坚持7天，好习惯已养成！", AchievementCategory.STREAK, 0xFFFF9800),
    /**
     * Streak tiers share colours in pairs, so the colour alone does not identify a tier.
     */
    STREAK_14("streak_14", "两周不辍", "两周不间断，你很棒！", AchievementCategory.STREAK, 0xFFFF9800),
    STREAK_30("streak_30", "月度坚持", "30天不间断，了不起的毅力！", AchievementCategory.STREAK, 0xFFF44336),
    STREAK_60("streak_60", "双月毅力", "60天坚持，意志如钢！", AchievementCategory.STREAK, 0xFFF44336),
    STREAK_100("streak_100", "百日传奇", "100天传奇！真正的日语达人！", AchievementCategory.STREAK, 0xFF9C27B0),
    STREAK_200("streak_200", "半年如一", "200天不懈，超越了99%的学习者！", AchievementCategory.STREAK, 0xFF9C27B0),
    /**
     * The id is a separate string from the constant name, so renaming a constant leaves its id
     * unchanged.
     */
    STREAK_365("streak_365", "全年无休", "全年打卡！你就是传说！", AchievementCategory.STREAK, 0xFFFFD700),

    // 词汇量
    WORDS_100("words_100", "初窥门径", "掌握100个日语词汇！", AchievementCategory.VOCABULARY, 0xFF2196F3),
    WORDS_500("words_500", "小有所成", "500词在手，日语小能手！", AchievementCategory.VOCABULARY, 0xFF4CAF50),
    /**
     * Word counts appear only in the id and description text, and no numeric threshold is defined
     * in this enum.
     */
    WORDS_1000("words_1000", "千词斩", "千词斩！日语世界大门已打开！", AchievementCategory.VOCABULARY, 0xFFFFD700),
    WORDS_2000("words_2000", "词海泛舟", "2000词，日常交流不在话下！", AchievementCategory.VOCABULARY, 0xFF00BCD4),
    WORDS_3000("words_3000", "博闻强识", "3000词，阅读能力大幅提升！", AchievementCategory.VOCABULARY, 0xFF26A69A),
    WORDS_5000("words_5000", "词汇大师", "5000词，你已是词汇大师！", AchievementCategory.VOCABULARY, 0xFFFFD700),

    // 等级里程碑
    LEVEL_N5("level_n5", "N5 毕业", "完成 N5 全部词汇！入门成功！", AchievementCategory.LEVEL, 0xFF34D399),
    LEVEL_N4("level_n4", "N4 毕业", "完成 N4 全部词汇！基础扎实！", AchievementCategory.LEVEL, 0xFF3B82F6),
    LEVEL_N3("level_n3", "N3 毕业", "完成 N3 全部词汇！中级实力！", AchievementCategory.LEVEL, 0xFF8B5CF6),
    LEVEL_N2("level_n2", "N2 毕业", "完成 N2 全部词汇！接近专业！", AchievementCategory.LEVEL, 0xFFEC4899),
    LEVEL_N1("level_n1", "N1 毕业", "完成 N1 全部词汇！最高峰！", AchievementCategory.LEVEL, 0xFFFFD700),

    // 模式探索者
    MODE_CLASSIC("mode_classic", "经典学者", "使用经典模式完成学习！", AchievementCategory.MODE, 0xFF3B82F6),
    MODE_SIMPLE("mode_simple", "精简达人", "使用精简模式完成学习！", AchievementCategory.MODE, 0xFF34D399),
    MODE_LISTEN("mode_listen", "随身听友", "使用随身听模式完成学习！", AchievementCategory.MODE, 0xFFF59E0B),
    MODE_BROWSE("mode_browse", "速览高手", "使用快速浏览模式完成学习！", AchievementCategory.MODE, 0xFFF97316),
    MODE_SPELL("mode_spell", "拼写能手", "使用拼写练习模式完成学习！", AchievementCategory.MODE, 0xFFEC4899),
    MODE_DICTATION("mode_dictation", "听写挑战", "使用听写练习模式完成学习！", AchievementCategory.MODE, 0xFF6366F1),
    MODE_TEST("mode_test", "测试勇者", "使用词汇测试模式完成学习！", AchievementCategory.MODE, 0xFF3B82F6),
    MODE_REVIEW("mode_review", "复习专家", "使用复习翻卡模式完成学习！", AchievementCategory.MODE, 0xFF8B5CF6),

    // 正确率
    PERFECT_SESSION("perfect_session", "全对一轮", "一轮全部答对，完美表现！", AchievementCategory.ACCURACY, 0xFFFFEB3B),
    /**
     * The minimum session sizes, 50 words here and 20 for ACCURACY_100, exist only in the
     * descriptions.
     */
    ACCURACY_90("accuracy_90", "精准射手", "单次50词以上达到90%正确率！", AchievementCategory.ACCURACY, 0xFF10B981),
    ACCURACY_100("accuracy_100", "完美二十", "单次20词以上全部答对！", AchievementCategory.ACCURACY, 0xFFFFD700),

    // 学习时间
    FIRST_REVIEW("first_review", "首次复习", "开始第一次复习，记忆更牢固！", AchievementCategory.TIME, 0xFF009688),
    /**
     * The night range 22:00 to 5:00 wraps past midnight, and its 5 o'clock end is also
     * EARLY_BIRD's start; these hours are only text here.
     */
    NIGHT_OWL("night_owl", "深夜学习", "深夜22点-5点的努力，夜猫子学霸！", AchievementCategory.TIME, 0xFF3F51B5),
    EARLY_BIRD("early_bird", "早起学习", "清晨5-7点学习，早起的鸟儿有虫吃！", AchievementCategory.TIME, 0xFFFF9800),

    // 学习速度
    SPEED_50("speed_50", "极速背词", "单日学习50词以上，学习飞速！", AchievementCategory.SPEED, 0xFFF59E0B),

    // 社交分享
    SHARE_CHECKIN("share_checkin", "打卡分享", "分享打卡卡片，传播学习正能量！", AchievementCategory.SOCIAL, 0xFF8B5CF6),
    SHARE_SUMMARY("share_summary", "月度总结", "分享月度学习总结！", AchievementCategory.SOCIAL, 0xFF3B82F6);

    companion object {
        /**
         * Filters all entries on every call and keeps declaration order, so STREAK yields the
         * seven tiers from 7 to 365 days.
         */
        fun forCategory(category: AchievementCategory): List<AchievementType> =
            entries.filter { it.category == category }
    }
}
