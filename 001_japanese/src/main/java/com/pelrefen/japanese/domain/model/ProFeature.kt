/*
 * Lists the app's features, each with a user-facing name and a flag for whether it needs Pro.
 * isAvailable checks a feature against the subscription status, and lockedFeatures collects the
 * paid features.
 */
package com.pelrefen.japanese.domain.model

/**
 * Pro 会员功能清单。
 *
 * [requiresPro] 为 true 的功能需要升级 Pro 才能使用；false 的对所有人开放。
 */
enum class ProFeature(
    val requiresPro: Boolean,
    /** 展示给用户的功能名称。 */
    val displayName: String,
) {
    CHINESE_TRAP(false, "中文陷阱词表"),
    CONJUGATION(true, "动词变形 14 种全解"),
    GRIND(true, "死磕模式，练到自动化"),
    WORKOUT(false, "一键训练"),
    QBANK(true, "真题题库：JLPT、高考、EJU、考研 203"),
    ASK(true, "日语问答：语法、句子、文章随时问"),
    WRITING(true, "作文批改：逐处指出语法和用词问题"),
    GRAMMAR_PRACTICE(false, "语法练习：挖空 + 间隔重复，N5 到 N1"),
    LISTENING_QUIZ(false, "情景听力"),
    CHALLENGE(false, "词汇挑战"),
    STUDY_GROUP(false, "学习小组"),
    LAYOUT_CUSTOMIZATION(true, "学习页布局自由定制"),
    SWIPE_CUSTOMIZATION(true, "4 方向滑动手势随心绑定"),
    PDF_EXPORT(false, "PDF 导出"),
    DATA_EXPORT(true, "学习数据导出"),
    CLOUD_SYNC(true, "多设备数据同步");

    /**
     * 当前订阅状态下，是否可以使用该功能。
     *
     * 免费功能永远可用；会员功能需 [isPro] 为 true。
     */
    fun isAvailable(isPro: Boolean): Boolean = !requiresPro || isPro

    /**
     * lockedFeatures filters entries again on every access, keeping declaration order, for example
     * starting CONJUGATION, GRIND, QBANK.
     */
    companion object {
        /** 所有需要付费的功能。 */
        val lockedFeatures: List<ProFeature> get() = entries.filter { it.requiresPro }
    }
}
