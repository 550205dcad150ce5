/*
 * Supplies a built-in set of sample announcements so that each display mode shown here (popup,
 * banner, inbox) can be exercised. isEnabled decides whether the samples apply: either the forced
 * flag is set, or the build is debug and a marker file exists in the app's files directory.
 * Callers check isEnabled and then call items, which builds the three announcements with publish
 * times computed from the given clock. The forced flag is volatile, so a write from one thread is
 * seen by readers on other threads.
 */
package com.pelrefen.japanese.service.announcement

import com.pelrefen.japanese.platform.AppConfig
import com.pelrefen.japanese.platform.PlatformContext
import java.io.File
import java.time.Instant

/**
 * 公告样例。
 *
 * 两种开启方式：
 *  1. debug 包中，在 filesDir 下放一个名为 `announcement_fixture` 的文件，删掉文件即关闭。
 *  2. 将 [forced] 置为 true。
 */
object AnnouncementFixture {
    /** 置 true 时强制启用样例。 */
    @Volatile
    var forced: Boolean = false

    /**
     * Only the file's existence is checked, not its contents, and only in debug builds.
     */
    const val MARKER_FILE = "announcement_fixture"

    const val FAKE_INSTALL_DAYS = 7

    /**
     * forced is checked first, so it turns the samples on even when AppConfig.debug is false; the
     * file lookup only runs for debug builds.
     */
    fun isEnabled(context: PlatformContext): Boolean =
        forced || (AppConfig.debug && File(context.filesDir, MARKER_FILE).exists())

    /**
     * now defaults to the current wall clock; passing a fixed value makes every generated
     * timestamp reproducible.
     */
    fun items(now: Long = System.currentTimeMillis()): List<Announcement> {
        // Timestamps are ISO-8601 UTC strings from Instant.toString; for example, now = 0 gives
        // 1970-01-01T00:00:00Z.
        val published = Instant.ofEpochMilli(now).toString()
        val yesterday = Instant.ofEpochMilli(now - 86_400_000L).toString()
        // 86,400,000 ms is one day, so this is six days back, computed in Long arithmetic; for now
        // = 604,800,000 it yields 1970-01-02T00:00:00Z.
        val lastWeek = Instant.ofEpochMilli(now - 6 * 86_400_000L).toString()
        // List order is not a ranking; each entry carries its own priority value (50, 80, 10), and
        // fields left out fall back to the Announcement defaults.
        return listOf(
            // 1. 弹窗：入群 + 可保存二维码。每 3 天一次，最多 3 次，点击后不再弹。
            Announcement(
                id = "fixture-community",
                revision = 1,
                kind = "community",
                style = "popup",
                title = "同行群",
                body = "这条路，不必独行\n每日一签，彼此照见",
                imageUrl = "https://assets.example/api/app/announcements/assets/" +
                    "e9252c1e0b90cd0c05d247e034f07233e66a487f2c097d195f81b2cd5c47e275.jpg",
                qr = AnnouncementQr(
                    imageUrl = "https://assets.example/api/app/announcements/assets/" +
                        "86c3c8f7779e75e2d9adbbf6898081c7f3915a49fce546831fcacd8bd9c3fa5c.jpg",
                    payload = "https://weixin.qq.com/g/EXAMPLE_GROUP_INVITE",
                    caption = "微信扫码，即可入群",
                ),
                primary = AnnouncementButton("保存二维码", "save_qr", null),
                secondary = null,
                priority = 50,
                publishedAt = yesterday,
                frequency = AnnouncementFrequency(
                    mode = "interval", intervalDays = 3, maxImpressions = 3, stopAfterClick = true,
                ),
            ),
            // 2. 矮版条幅：临时状态，告诉用户现在能不能用。
            Announcement(
                id = "fixture-maintenance",
                revision = 1,
                kind = "maintenance",
                style = "banner",
                body = "今晚 23:00–24:00 服务器维护\n期间同步、真题、AI 问答暂停，背单词不受影响",
                priority = 80,
                publishedAt = published,
                frequency = AnnouncementFrequency(
                    mode = "every_launch", intervalDays = null, maxImpressions = 0, stopAfterClick = false,
                ),
            ),
            // 3. 收件箱更新：告诉用户东西变了。
            Announcement(
                id = "fixture-update",
                revision = 1,
                kind = "update",
                style = "inbox",
                body = "新功能：录音转文字\n从微信转发录音，一键挑生词\n在「词库 → 我想看懂这个 → 录音」里",
                priority = 10,
                publishedAt = lastWeek,
                primary = AnnouncementButton("去试试", "deeplink", "pelrefen://transcribe"),
            ),
        )
    }
}
