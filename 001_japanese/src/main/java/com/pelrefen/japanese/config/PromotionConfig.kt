/*
 * Holds the promotion switches that StoreService combines into Pro: a debug unlock honoured only
 * in debug builds, a dated free-access window, a dated lifetime-sale window, and the streak
 * revival window. Every window is read against the current time on each call, so it opens and
 * closes without a restart.
 */
package com.pelrefen.japanese.config

import com.pelrefen.japanese.domain.model.StreakRevivalWindow
import com.pelrefen.japanese.platform.AppConfig
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object PromotionConfig {
    /** 活动时间统一按北京时间计算。 */
    private val zone: ZoneId = ZoneId.of("Asia/Shanghai")

    @Volatile
    private var unlockedForTesting = false

    /** 调试开关解锁 Pro；只在调试构建里生效。 */
    val isProUnlockedByDebugSwitch: Boolean
        get() = AppConfig.debug && unlockedForTesting

    fun setProUnlockedForTesting(unlocked: Boolean) {
        unlockedForTesting = unlocked
    }

    /** 限免活动：[start, end) 期间所有人按 Pro 使用。 */
    object FreeAccess {
        val start: ZonedDateTime = ZonedDateTime.of(2025, 1, 20, 0, 0, 0, 0, zone)
        val end: ZonedDateTime = ZonedDateTime.of(2025, 2, 5, 0, 0, 0, 0, zone)

        /** 限免最后一天，例如 "2月4日"。 */
        val endDateText: String
            get() = end.minusDays(1).format(DateTimeFormatter.ofPattern("M月d日"))

        fun isActive(now: ZonedDateTime = ZonedDateTime.now(zone)): Boolean =
            !now.isBefore(start) && now.isBefore(end)
    }

    val isFreeAccessActive: Boolean
        get() = FreeAccess.isActive()

    /** 买断特价：[start, end) 期间付费墙显示特价与角标。 */
    private val lifetimeSaleStart: ZonedDateTime = ZonedDateTime.of(2025, 6, 1, 0, 0, 0, 0, zone)
    private val lifetimeSaleEnd: ZonedDateTime = ZonedDateTime.of(2025, 6, 19, 0, 0, 0, 0, zone)

    const val lifetimeSaleBadge: String = "限时特价"

    fun isLifetimeSaleActive(now: ZonedDateTime = ZonedDateTime.now(zone)): Boolean =
        !now.isBefore(lifetimeSaleStart) && now.isBefore(lifetimeSaleEnd)

    /** 连读复活活动的时间窗。 */
    object StreakRevival {
        val window: StreakRevivalWindow = StreakRevivalWindow(
            id = "2025_spring",
            start = ZonedDateTime.of(2025, 4, 1, 0, 0, 0, 0, zone),
            end = ZonedDateTime.of(2025, 4, 8, 0, 0, 0, 0, zone),
            title = "连读复活",
            subtitle = "活动期间完成 3 次学习，找回中断的连读天数",
        )
    }
}
