/*
 * Works out which onboarding tasks are done and whether the checklist should still show. It keeps
 * three values in the "onboarding" key-value store: an install anchor in epoch milliseconds, a
 * share flag and a dismissed flag. resolveInstalledAt sets the anchor once, from the earliest
 * stats date or review-log time, and stores it. installedAt only reads the anchor and falls back
 * to the current time without writing it. So resolveInstalledAt must run first, or
 * shouldShowChecklist sees an install time equal to now. currentChecklist gathers done tasks from
 * the profile name, sessions, used modes, notification permission and sharing.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.AchievementType
import com.pelrefen.japanese.domain.model.OnboardingChecklist
import com.pelrefen.japanese.domain.model.OnboardingChecklistPolicy
import com.pelrefen.japanese.domain.model.OnboardingTask
import com.pelrefen.japanese.domain.model.ProfileCompletion
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.announcement.AnnouncementRules
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * 新手任务清单的数据源：安装日锚点、签到分享标记与各任务完成情况。
 *
 * dismiss 与分享标记走 [KeyValueStore]，REMINDER 由通知权限判定，
 * FIRST_SESSION 走 [SessionRecorder.countSessions]。
 */
class OnboardingTaskService(private val app: AppContainer) {
    private val prefs: KeyValueStore = app.prefs("onboarding")

    /** 安装日；无记录时回退为当前时刻。 */
    fun installedAt(now: Instant = Instant.now()): Instant {
        val ms = prefs.getLong(KEY_INSTALLED_AT, 0L)
        // A stored 0 is the default and means no anchor yet.
        return if (ms > 0L) Instant.ofEpochMilli(ms) else now
    }

    /**
     * 将安装日校正为本机时间轴上的唯一锚点。
     *
     * 已存锚点则直接返回；否则取 stats 最早统计日与复习记录最早时间中的最早者（不晚于 now），并写回存储。
     */
    suspend fun resolveInstalledAt(now: Instant = Instant.now()): Instant {
        val stored = prefs.getLong(KEY_INSTALLED_AT, 0L)
        if (stored > 0L) return Instant.ofEpochMilli(stored)
        // runCatching turns a failing query into null, so that source is skipped instead of
        // aborting the resolve.
        val earliestStats = runCatching { app.database.statsDao().earliestStatsDate() }.getOrNull()
        val earliestReview = runCatching { app.database.reviewLogDao().earliestOccurredAt() }.getOrNull()
        val resolved = pickInstalledAt(
            now = now.toEpochMilli(),
            earliestStatsDate = earliestStats,
            earliestReviewAt = earliestReview,
        )
        // Once written, later calls return early with this value, so the anchor stays fixed.
        prefs.edit().putLong(KEY_INSTALLED_AT, resolved).apply()
        return Instant.ofEpochMilli(resolved)
    }

    fun markSharedCheckin() {
        prefs.edit().putBoolean(KEY_SHARED_CHECKIN, true).apply()
        // Sharing is recorded both as a flag and as an achievement; hasSharedCheckin accepts
        // either one.
        app.achievementService.grantAchievement(AchievementType.SHARE_CHECKIN)
    }

    val hasSharedCheckin: Boolean
        get() = prefs.getBoolean(KEY_SHARED_CHECKIN, false) ||
            app.achievementService.isUnlocked(AchievementType.SHARE_CHECKIN)

    var isDismissed: Boolean
        get() = prefs.getBoolean(KEY_DISMISSED, false)
        set(value) = prefs.edit().putBoolean(KEY_DISMISSED, value).apply()

    suspend fun currentChecklist(displayName: String, avatarUrl: String?): OnboardingChecklist {
        val done = mutableSetOf<OnboardingTask>()
        if (ProfileCompletion.hasRealName(displayName)) done.add(OnboardingTask.PROFILE)

        // 历史上的任一次学习会话。
        val since = LocalDateTime.of(2000, 1, 1, 0, 0)
        // The fixed early bound makes the count cover every recorded session, so any session at
        // all marks the task done.
        if (app.sessionRecorder.countSessions(since) > 0) done.add(OnboardingTask.FIRST_SESSION)

        // Review counts as done once its raw mode value appears among the modes the achievement
        // service has recorded.
        if (StudyMode.REVIEW.rawValue in app.achievementService.getUsedModes()) {
            done.add(OnboardingTask.FIRST_REVIEW)
        }
        if (app.notificationService.hasNotificationPermission()) {
            done.add(OnboardingTask.REMINDER)
        }
        if (hasSharedCheckin) done.add(OnboardingTask.SHARE)

        return OnboardingChecklist(done = done)
    }

    fun shouldShowChecklist(checklist: OnboardingChecklist, now: Instant = Instant.now()): Boolean =
        OnboardingChecklistPolicy.shouldShow(installedAt(now), now, isDismissed, checklist.isAllDone)

    companion object {
        private const val KEY_INSTALLED_AT = "onboarding_first_launch_at"
        private const val KEY_SHARED_CHECKIN = "onboarding_shared_checkin"
        private const val KEY_DISMISSED = "onboarding_checklist_dismissed"

        /** 取各项中位于 1..[now] 的最早值；解析失败或越界的项跳过，全无时返回 [now]。 */
        fun pickInstalledAt(
            now: Long,
            earliestStatsDate: String?,
            earliestReviewAt: String?,
            zone: ZoneId = ZoneId.systemDefault(),
        ): Long {
            val statsMs = earliestStatsDate?.let { raw ->
                runCatching {
                    // Only the first ten characters are parsed, so a date-time string still gives
                    // its date. It is then taken at the start of that day in the given zone.
                    LocalDate.parse(raw.trim().take(10))
                        .atStartOfDay(zone)
                        .toInstant()
                        .toEpochMilli()
                }.getOrNull()
            }
            val reviewMs = AnnouncementRules.parseTime(earliestReviewAt)
            // With stats at 1000 ms, review at 500 ms and now at 2000 ms, the result is 500. A
            // value above now, or null from both sources, falls back to now.
            return listOfNotNull(statsMs, reviewMs)
                .filter { it in 1..now }
                .minOrNull()
                ?: now
        }
    }
}
