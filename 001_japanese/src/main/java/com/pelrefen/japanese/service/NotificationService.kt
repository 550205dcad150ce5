/*
 * Declares the reminder and notification operations that the app's platform code implements:
 * daily, review-due, word-push, streak-protection, trap-teaser, streak-revival and persona-call
 * notifications, plus an ongoing study-progress notice. Most reminders have a matching cancel
 * method. Trap teasers are scheduled as date-key and text pairs and cancelled one day at a time by
 * that same key. cancelReviewReminder, showStudyProgress, clearStudyProgress and
 * cancelDailyReminder have empty default bodies, so an implementation that does not override them
 * does nothing when they are called.
 */
package com.pelrefen.japanese.service

import kotlin.Pair

/**
 * 通知服务接口。
 */
interface NotificationService {

    /**
     * 安排每日提醒。
     *
     * @param hour 小时
     * @param minute 分钟
     */
    fun scheduleDailyReminder(hour: Int, minute: Int)

    /**
     * 安排复习到期提醒。
     *
     * @param wordCount 到期词数
     */
    fun scheduleReviewReminder(wordCount: Int)

    /**
     * 取消复习提醒。
     */
    fun cancelReviewReminder() {}

    /**
     * 安排单词推送提醒。
     */
    fun scheduleWordPushReminder(intervalMinutes: Int, startHour: Int, startMinute: Int,
                                 endHour: Int, endMinute: Int, count: Int, modeRawValue: String)

    /**
     * Abstract, unlike the defaulted cancel methods, so every implementation must supply the
     * counterpart to scheduleWordPushReminder.
     */
    fun cancelWordPushReminder()

    /**
     * Takes the count of overdue words; it is abstract with no default, so every implementation
     * must define it.
     */
    fun scheduleSmartReviewReminder(overdueCount: Int)

    /**
     * 安排连续打卡保护提醒。
     *
     * @param currentStreak 当前连续打卡天数
     */
    fun scheduleStreakProtection(currentStreak: Int)

    /**
     * 取消连续打卡保护提醒。
     */
    fun cancelStreakProtectionReminder()

    /**
     * 取消所有已安排的提醒。
     */
    fun cancelAll()

    /**
     * 检查通知权限。
     */
    fun hasNotificationPermission(): Boolean

    /**
     * 根据已保存的设置重新安排提醒。
     */
    fun rescheduleFromPrefs()

    /**
     * 安排每日陷阱题预告提醒。
     *
     * @param items 日期键与预告文本的配对列表
     */
    fun scheduleDailyTrapTeasers(items: List<Pair<String, String>>)

    /** 取消单日预告提醒。 */
    fun cancelDailyTrapTeaser(dateKey: String)

    /**
     * 安排连续打卡熔断恢复开始提醒。
     *
     * @param startEpochMillis 恢复开始时刻 (Unix ms)
     * @param lostStreak 中断前已积累天数
     */
    fun scheduleStreakRevivalStart(startEpochMillis: Long, lostStreak: Int)

    /**
     * 安排Persona活体呼叫通知。
     *
     * @param line 通知文本
     */
    fun schedulePersonaCall(line: String)

    /** 取消Persona呼叫通知。 */
    fun cancelPersonaCall()

    /** 在通知栏展示当前学习进度 */
    fun showStudyProgress(mode: String, current: Int, total: Int, word: String, startedAtMillis: Long) {}

    /** 清除学习进度通知 */
    fun clearStudyProgress() {}

    /** 取消每日提醒 */
    fun cancelDailyReminder() {}
}
