/*
 * Declares the five onboarding tasks, each with a stable id and the Chinese title and subtitle
 * shown to the user. Declaration order is the default checklist order.
 */
package com.pelrefen.japanese.domain.model

/**
 * Individual first-run tasks shown in the onboarding checklist.
 */
enum class OnboardingTask(
    val id: String,
    val title: String,
    val subtitle: String,
) {
    PROFILE(
        id = "profile",
        title = "改个昵称",
        subtitle = "分享打卡会带上它，默认头像也跟着首字母走",
    ),
    FIRST_SESSION(
        id = "first_session",
        title = "学完第一组词",
        subtitle = "首页那个大按钮，点了就开始",
    ),
    FIRST_REVIEW(
        id = "first_review",
        title = "复习一次",
        subtitle = "背过的词到期会自动排进来",
    ),
    REMINDER(
        id = "reminder",
        title = "打开学习提醒",
        subtitle = "每天固定时间提醒你，别断了连续",
    ),
    /**
     * With the default task list, nextTask reaches this only after the four tasks above are done.
     */
    SHARE(
        id = "share",
        title = "分享一次打卡",
        subtitle = "首页「分享打卡」，八种模板任选",
    ),
}
