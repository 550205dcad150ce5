/*
 * Schedules desktop study reminders as coroutines inside the running process. Each reminder is
 * kept under a string id in one shared job map, so scheduling an id again cancels the previous job
 * first. The schedule methods work out a target LocalDateTime; schedule, or the word-push loop,
 * waits for it in slices of at most one minute, then builds the title and body and passes them to
 * notify, which uses the injected sink or the log. Daily, streak and word-push settings go into
 * the notification prefs so that rescheduleFromPrefs, called from init, can rebuild those three
 * after a restart, while every other reminder ends with the process.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppLog

import java.awt.SystemTray
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 桌面 [NotificationService]：用协程 `delay` 在进程内调度提醒。
 *
 * - 不做跨重启持久化——启动时按 [prefs] 重建每日/连胜/单词推送提醒；
 * - 其余提醒只在进程运行期间有效。
 *
 * 是否可发系统通知以 [java.awt.SystemTray.isSupported] 为准；真正的发送由注入的 [sink] 完成。
 */
class DesktopNotificationService(
    private val context: com.pelrefen.japanese.platform.PlatformContext,
    private val container: AppContainer,
) : NotificationService {

    /**
     * The only state that survives a restart: daily hour and minute, the last streak count, and
     * the word-push settings.
     */
    private val prefs = context.prefs("notification_prefs")
    /**
     * SupervisorJob keeps one failing reminder coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Read and written both from caller threads and from coroutines on Dispatchers.Default, since
     * the word-push job re-registers itself from inside its own coroutine.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    /**
     * 可插拔的通知发送器，由上层注入。
     * 为空时 [notify] 只写日志。
     */
    @Volatile
    var sink: ((title: String, body: String) -> Unit)? = null

    /**
     * Permission comes down to system tray support alone.
     */
    override fun hasNotificationPermission(): Boolean = SystemTray.isSupported()

    override fun scheduleDailyReminder(hour: Int, minute: Int) {
        // Stored before scheduling so that rescheduleFromPrefs can rebuild the reminder on the
        // next start; todayAt picks today or tomorrow.
        prefs.edit().putInt(KEY_DAILY_HOUR, hour).putInt(KEY_DAILY_MINUTE, minute).apply()
        schedule("daily", todayAt(hour, minute), repeatDaily = true) {
            "银妆日语" to "今天还没学日语！べんきょう、べんきょう～"
        }
    }

    override fun cancelDailyReminder() {
        jobs.remove("daily")?.cancel()
        // Removing the keys makes rescheduleFromPrefs read the -1 defaults and skip the daily
        // reminder.
        prefs.edit().remove(KEY_DAILY_HOUR).remove(KEY_DAILY_MINUTE).apply()
    }

    override fun scheduleReviewReminder(wordCount: Int) {
        // A count of zero or less leaves any existing review job untouched; each valid call
        // replaces it and pushes the firing back to four hours from now.
        if (wordCount <= 0) return
        val at = LocalDateTime.now().plusHours(4)
        schedule("review", at, repeatDaily = false) {
            "银妆日语 · 复习时间" to "有${wordCount}个词在等你复习，别让它们跑掉"
        }
    }

    override fun scheduleStreakProtection(currentStreak: Int) {
        // A streak of 3 or less neither schedules anything nor updates the stored count.
        if (currentStreak <= 3) return
        prefs.edit().putInt(KEY_STREAK_COUNT, currentStreak).apply()
        schedule("streak", todayAt(22, 0), repeatDaily = false) {
            "银妆日语" to "今天还没打卡，连续${currentStreak}天的记录就要断了！"
        }
    }

    override fun cancelStreakProtectionReminder() {
        jobs.remove("streak")?.cancel()
        prefs.edit().remove(KEY_STREAK_COUNT).apply()
    }

    override fun scheduleSmartReviewReminder(overdueCount: Int) {
        // Only more than 10 overdue words trigger it; it uses its own id, separate from "review",
        // so both can be pending at once.
        if (overdueCount <= 10) return
        val at = LocalDateTime.now().plusHours(3)
        schedule("smart_review", at, repeatDaily = false) {
            "银妆日语 · 复习提醒" to "你有 $overdueCount 个词汇需要复习，趁热打铁效果更好！"
        }
    }

    override fun scheduleWordPushReminder(
        intervalMinutes: Int,
        startHour: Int, startMinute: Int,
        endHour: Int, endMinute: Int,
        count: Int, modeRawValue: String,
    ) {
        // Values are clamped before storing: interval 1–720 minutes, count 1–20, hours 0–23,
        // minutes 0–59; the mode string is stored as given.
        prefs.edit()
            .putBoolean(KEY_WORD_PUSH_ENABLED, true)
            .putInt(KEY_WORD_PUSH_INTERVAL_MINUTES, intervalMinutes.coerceIn(1, 720))
            .putInt(KEY_WORD_PUSH_START_HOUR, startHour.coerceIn(0, 23))
            .putInt(KEY_WORD_PUSH_START_MINUTE, startMinute.coerceIn(0, 59))
            .putInt(KEY_WORD_PUSH_END_HOUR, endHour.coerceIn(0, 23))
            .putInt(KEY_WORD_PUSH_END_MINUTE, endMinute.coerceIn(0, 59))
            .putInt(KEY_WORD_PUSH_COUNT, count.coerceIn(1, 20))
            .putString(KEY_WORD_PUSH_MODE, modeRawValue)
            .apply()
        // Starts the chain at once; the first push lands one interval from now, or at the next
        // window start.
        scheduleNextWordPush()
    }

    private fun scheduleNextWordPush() {
        if (!prefs.getBoolean(KEY_WORD_PUSH_ENABLED, false)) return
        // Settings are read back from prefs on every round, so the self-rescheduling chain picks
        // up changes; the defaults are 120 minutes, 08:00–22:00, one word, mixed mode.
        val intervalMin = prefs.getInt(KEY_WORD_PUSH_INTERVAL_MINUTES, 120).coerceIn(1, 720)
        val startH = prefs.getInt(KEY_WORD_PUSH_START_HOUR, 8)
        val startM = prefs.getInt(KEY_WORD_PUSH_START_MINUTE, 0)
        val endH = prefs.getInt(KEY_WORD_PUSH_END_HOUR, 22)
        val endM = prefs.getInt(KEY_WORD_PUSH_END_MINUTE, 0)
        val count = prefs.getInt(KEY_WORD_PUSH_COUNT, 1).coerceIn(1, 20)
        val modeRaw = prefs.getString(KEY_WORD_PUSH_MODE, "mixed") ?: "mixed"

        val now = LocalDateTime.now()
        var candidate = now.plusMinutes(intervalMin.toLong())
        val startTotal = startH * 60 + startM
        val endTotal = endH * 60 + endM
        val ct = candidate.hour * 60 + candidate.minute
        // A window with start after end wraps past midnight. Example: 22:00–06:00 gives start 1320
        // and end 360, so a candidate at 23:10 (1390) or 05:00 (300) counts as inside.
        val inWindow = if (startTotal <= endTotal) startTotal <= ct && ct <= endTotal
                       else ct >= startTotal || ct <= endTotal
        // Example: window 08:00–22:00, now 21:30, interval 120 gives a candidate of 23:30 (1410 >
        // 1320), which moves to 08:00 the next day; a wrapping window instead moves to its start
        // on the same day.
        if (!inWindow) {
            // 不在时间窗：推到窗口起点（已过当天窗口则推到次日）
            if (startTotal <= endTotal && ct > endTotal) candidate = candidate.plusDays(1)
            candidate = candidate.withHour(startH).withMinute(startM).withSecond(0)
        }

        // Only one word-push job exists at a time.
        jobs.remove("word_push")?.cancel()
        jobs["word_push"] = scope.launch {
            while (true) {
                // The wait is recomputed from the clock on every slice, so a change to system time
                // takes effect within a minute.
                val wait = java.time.Duration.between(LocalDateTime.now(), candidate).toMillis()
                if (wait <= 0) break
                delay(minOf(wait, 60_000L))
            }
            // When the goal is met the push is skipped, but the chain still continues.
            if (!isTodayGoalMet()) {
                val (title, body) = wordPushContent(modeRaw, count)
                notify(title, body)
            }
            // The new job is launched in scope, not as a child of this one, so cancelling this
            // job's map entry inside the call does not stop its replacement.
            scheduleNextWordPush()   // 接着调度下一次推送
        }
    }

    /** 今日是否已达标：learned+reviewed >= target。失败返回 false（即照常推送）。 */
    private suspend fun isTodayGoalMet(): Boolean = runCatching {
        // A target of zero or less means no goal, so pushes always go out; missing stats or any
        // exception also give false.
        val target = context.prefs("settings").getInt("daily_target", 20)
        if (target <= 0) return@runCatching false
        val stats = container.sessionRecorder.getTodayStats() ?: return@runCatching false
        stats.wordsLearned + stats.wordsReviewed >= target
    }.getOrNull() ?: false

    /** 推送正文：查库拼真实单词；无结果或出错时用 [fallback]。 */
    private suspend fun wordPushContent(modeRaw: String, count: Int): Pair<String, String> =
        runCatching {
            val targetLevel = context.prefs("settings")
                .getString("jlpt_target", "N5") ?: "N5"
            val repo = container.wordRepository
            // "new" mode skips the review query.
            val reviewIds =
                if (modeRaw == "new") emptyList()
                else repo.getReviewWordIds(100, targetLevel)
            // Mixed mode uses review ids alone once there are at least 10; otherwise it tops up
            // with new ids. Example: 4 review ids leads to a request for 96 new ids, with
            // duplicates dropped.
            val listIds = when {
                modeRaw == "review" -> reviewIds
                modeRaw == "new" -> repo.getNewWordIds(targetLevel, 100)
                reviewIds.size >= 10 -> reviewIds
                else -> reviewIds + (repo.getNewWordIds(targetLevel, 100 - reviewIds.size)
                    .filterNot { it in reviewIds })
            }
            // Draws at random; fewer than count come back when the list is shorter.
            val drawn = listIds.shuffled().take(count)
            val details = repo.getWordDetails(drawn)
            // One word gives a title of kanji or kana and a body with reading, meaning, then the
            // first example, else the memory hook, else a prompt; several words give one line
            // each.
            if (details.isEmpty()) fallback(modeRaw, count)
            else if (details.size == 1) {
                val d = details.first()
                val w = d.word
                val example = d.examples.firstOrNull()
                val body = example?.let { "${it.sentenceJa}\n${it.sentenceZh}" }
                    ?: w.memoryHook?.takeIf { it.isNotBlank() }
                    ?: "点击复习这个词"
                (w.kanji ?: w.kana) to "${w.kana} · ${w.primaryMeaning}\n${body}"
            } else {
                "复习 ${details.size} 个单词" to
                    details.joinToString("\n") { d -> "${d.word.kanji ?: d.word.kana} — ${d.word.primaryMeaning}" }
            }
        }.getOrElse { if (it is CancellationException) throw it; fallback(modeRaw, count) }

    private fun fallback(modeRaw: String, count: Int): Pair<String, String> {
        // Any mode other than "review" or "new" reads as mixed.
        val modeText = when (modeRaw) { "review" -> "待复习"; "new" -> "新词预习"; else -> "混合模式" }
        return "银妆日语 · 单词推送" to "$modeText · $count 个词，打开看一眼就好"
    }

    override fun cancelWordPushReminder() {
        // Clearing the flag stops rescheduleFromPrefs from restarting the chain.
        prefs.edit().putBoolean(KEY_WORD_PUSH_ENABLED, false).apply()
        jobs.remove("word_push")?.cancel()
    }

    override fun scheduleDailyTrapTeasers(items: List<Pair<String, String>>) {
        for ((dateKey, teaser) in items) {
            // Keys that are not ISO dates are skipped silently; each valid day fires at 12:30
            // under id trap_ plus its key.
            val day = runCatching { java.time.LocalDate.parse(dateKey) }.getOrNull() ?: continue
            val at = LocalDateTime.of(day, LocalTime.of(12, 30))
            if (!at.isAfter(LocalDateTime.now())) continue  // 过去时刻不再调度（避免立即触发）
            schedule("trap_$dateKey", at, repeatDaily = false) { "中文陷阱 · 每日一题" to teaser }
        }
    }

    override fun cancelDailyTrapTeaser(dateKey: String) {
        jobs.remove("trap_$dateKey")?.cancel()
    }

    override fun scheduleStreakRevivalStart(startEpochMillis: Long, lostStreak: Int) {
        // Converted in the system time zone; past instants are ignored, and the reminder is not
        // persisted.
        val at = LocalDateTime.ofInstant(
            java.time.Instant.ofEpochMilli(startEpochMillis),
            java.time.ZoneId.systemDefault(),
        )
        if (!at.isAfter(LocalDateTime.now())) return
        schedule("streak_revival", at, repeatDaily = false) {
            "银妆日语" to "连续 $lostStreak 天的打卡记录可以复活了，今天学一组就能接上"
        }
    }

    override fun schedulePersonaCall(line: String) {
        val at = LocalDateTime.of(LocalDate.now(), LocalTime.of(20, 30))
        // Once 20:30 has passed today, any pending call is cancelled rather than moved to
        // tomorrow.
        if (!at.isAfter(LocalDateTime.now())) { cancelPersonaCall(); return }
        schedule("persona_call", at, repeatDaily = false) { "📞 妆姐 来电" to line }
    }

    override fun cancelPersonaCall() {
        jobs.remove("persona_call")?.cancel()
    }

    override fun cancelAll() {
        // Prefs are left as they are, so a later rescheduleFromPrefs or a restart recreates the
        // persisted reminders.
        jobs.values.forEach { it.cancel() }
        jobs.clear()
    }

    override fun rescheduleFromPrefs() {
        // -1 means no daily reminder was stored.
        val h = prefs.getInt(KEY_DAILY_HOUR, -1)
        val m = prefs.getInt(KEY_DAILY_MINUTE, -1)
        if (h >= 0 && m >= 0) scheduleDailyReminder(h, m)
        val streak = prefs.getInt(KEY_STREAK_COUNT, 0)
        if (streak > 3) scheduleStreakProtection(streak)
        if (prefs.getBoolean(KEY_WORD_PUSH_ENABLED, false)) scheduleNextWordPush()
    }

    // --- Helpers ---

    private fun todayAt(hour: Int, minute: Int): LocalDateTime {
        val now = LocalDateTime.now()
        val today = LocalDateTime.of(LocalDate.now(), LocalTime.of(hour, minute))
        // isAfter is strict, so a time equal to now goes to tomorrow. Example: 09:00 requested at
        // 10:15 becomes 09:00 the next day.
        return if (today.isAfter(now)) today else today.plusDays(1)
    }

    /**
     * 协程调度：等到 [at] 后发通知；[repeatDaily] 为 true 时每天同一时刻循环。
     * 同 id 重新调度即先 cancel 旧 Job。
     */
    private fun schedule(
        id: String,
        at: LocalDateTime,
        repeatDaily: Boolean = false,
        content: () -> Pair<String, String>,
    ) {
        jobs.remove(id)?.cancel()
        // The content lambda runs at firing time, using the values captured when it was scheduled.
        jobs[id] = scope.launch {
            var next = at
            while (true) {
                val wait = java.time.Duration.between(LocalDateTime.now(), next).toMillis()
                if (wait > 0) {
                    delay(minOf(wait, TICK_MS))   // 长等待分片
                    continue
                }
                val (title, body) = content()
                notify(title, body)
                if (!repeatDaily) return@launch
                // Repeating jobs keep the same time of day.
                next = next.plusDays(1)
            }
        }
    }

    /**
     * 发通知：优先走注入的 [sink]，否则写日志；随后总会蜂鸣。
     * sink 失败时记录 warn 但不影响后续。
     */
    private fun notify(title: String, body: String) {
        // The volatile field is read once, so the null check and the call see the same sink.
        val s = sink
        if (s != null) {
            runCatching { s(title, body) }.onFailure {
                AppLog.w("Notify", "sink: ${it.message}")
            }
        } else {
            AppLog.i("Notify", "$title — $body")
        }
        // Runs whether or not the sink succeeded; any failure, such as having no display, is
        // swallowed.
        runCatching { java.awt.Toolkit.getDefaultToolkit().beep() }
    }

    private companion object {
        const val TICK_MS = 60_000L          // 调度检查粒度 1 分钟
        const val KEY_DAILY_HOUR = "daily_reminder_hour"
        const val KEY_DAILY_MINUTE = "daily_reminder_minute"
        const val KEY_STREAK_COUNT = "streak_count"
        const val KEY_WORD_PUSH_ENABLED = "word_push_enabled"
        const val KEY_WORD_PUSH_INTERVAL_MINUTES = "word_push_interval_minutes"
        const val KEY_WORD_PUSH_START_HOUR = "word_push_start_hour"
        const val KEY_WORD_PUSH_START_MINUTE = "word_push_start_minute"
        const val KEY_WORD_PUSH_END_HOUR = "word_push_end_hour"
        const val KEY_WORD_PUSH_END_MINUTE = "word_push_end_minute"
        const val KEY_WORD_PUSH_COUNT = "word_push_count"
        const val KEY_WORD_PUSH_MODE = "word_push_mode"
    }

    /**
     * Declared after the fields, so prefs, scope and jobs exist when it runs; sink is still null
     * then but is read only when a reminder fires.
     */
    init {
        // 启动时按持久化偏好重建提醒（错过的不补发）。
        rescheduleFromPrefs()
    }
}
