/*
 * Runs a streak-revival promotion as a phase state machine and publishes the phase as a StateFlow.
 * refresh reads saved flags and session counts, asks StreakRevivalRules for eligibility and
 * chooses a phase. optIn records when the user joined. apply grants the bonus once enough sessions
 * are done. dismissCelebration ends the Revived display. All state between calls lives in the
 * "settings" store under keys that end in the window id, and refresh must produce Offer before
 * optIn does anything.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.config.PromotionConfig
import com.pelrefen.japanese.domain.model.StreakRevivalEligibility
import com.pelrefen.japanese.domain.model.StreakRevivalRules
import com.pelrefen.japanese.domain.model.StreakRevivalWindow
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.platform.PlatformContext
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 连读复活活动状态机:
 * Hidden->(窗口内且达标)->Offer->(optIn)->InProgress(done/required)->(完成且今日已签到)->Revived。
 * optIn 时间存于 KV(streak_revival_opt_in_<id>)。
 */
class StreakRevivalService(
    private val context: PlatformContext,
    private val window: StreakRevivalWindow = PromotionConfig.StreakRevival.window,
    private val minLostStreak: Int = 7,
    private val requiredSessions: Int = 3,
) {
    /**
     * Offer and InProgress carry the lost streak so optIn and apply can pass it on without asking
     * the rules again.
     */
    sealed interface Phase {
        data object Hidden : Phase
        data class Offer(val lostStreak: Int) : Phase
        data class InProgress(val lostStreak: Int, val done: Int, val required: Int) : Phase
        data class Revived(val streak: Int) : Phase
    }

    /**
     * Stays Hidden until the first refresh sets a real phase.
     */
    private val _phase = MutableStateFlow<Phase>(Phase.Hidden)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    val windowTitle: String get() = window.title
    val windowSubtitle: String get() = window.subtitle

    private val prefs: KeyValueStore get() = context.prefs("settings")
    private val app: AppContainer get() = AppContainer.instance

    /**
     * Each key ends in window.id, so a new window starts with no used, opt-in or celebrated flags,
     * and keys from earlier windows are never read.
     */
    private fun usedKey() = "streak_revival_used_${window.id}"
    private fun optInKey() = "streak_revival_opt_in_${window.id}"
    private fun celebratedKey() = "streak_revival_celebrated_${window.id}"

    /** 根据资格、选择加入时间与已完成次数刷新阶段;可重复调用。 */
    suspend fun refresh(now: ZonedDateTime = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))) {
        val recorder = app.sessionRecorder
        val used = prefs.getBoolean(usedKey(), false)
        val celebrated = prefs.getBoolean(celebratedKey(), false)
        // 本窗已补发但庆祝未关闭:窗口内保持 Revived,直到 dismissCelebration()。
        if (used && !celebrated && window.contains(now)) {
            val streak = recorder.computeCurrentStreak()
            _phase.value = Phase.Revived(streak)
            return
        }
        val currentStreak = recorder.computeCurrentStreak()
        // Takes the larger of the stored and computed maximum. For example, stored 10 and computed
        // 8 gives 10, so a shorter recorder history still counts toward eligibility.
        val maxStreak = maxOf(prefs.getInt("max_streak", 0), recorder.computeMaxStreak())
        val eligibility = StreakRevivalRules.eligibility(
            now, window, used,
            currentStreak, maxStreak, minLostStreak,
        )
        when (eligibility) {
            is StreakRevivalEligibility.Eligible -> {
                // An unparsable stored time counts as not opted in. The phase falls back to Offer,
                // and a new optIn overwrites the value.
                val optIn = prefs.getString(optInKey(), null)?.let {
                    runCatching { LocalDateTime.parse(it) }.getOrNull()
                }
                if (optIn == null) {
                    _phase.value = Phase.Offer(eligibility.lostStreak)
                } else {
                    // Sessions are counted from the opt-in time. With 3 required, done=3 goes to
                    // apply, while done=2 gives InProgress(lost, 2, 3).
                    val done = recorder.countSessions(optIn)
                    if (done >= requiredSessions) {
                        apply(eligibility.lostStreak, currentStreak, done, now)
                    } else {
                        _phase.value = Phase.InProgress(eligibility.lostStreak, done, requiredSessions)
                    }
                }
            }
            StreakRevivalEligibility.NotInWindow -> {
                _phase.value = Phase.Hidden
                // 窗口开始前、未领取且曾有达标断档:排开始提醒,失败忽略。
                if (now.isBefore(window.start) && !used && maxStreak >= minLostStreak && currentStreak < maxStreak) {
                    runCatching {
                        app.notificationService.scheduleStreakRevivalStart(
                            window.start.toInstant().toEpochMilli(), maxStreak,
                        )
                    }
                }
            }
            else -> _phase.value = Phase.Hidden
        }
    }

    fun optIn(now: LocalDateTime = LocalDateTime.now()) {
        // Does nothing unless the phase is Offer, so calling it again during InProgress never
        // resets the saved start time.
        if (_phase.value !is Phase.Offer) return
        // Written in ISO local format so that LocalDateTime.parse in refresh can read it back.
        prefs.edit().putString(optInKey(), now.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).apply()
        val lost = (_phase.value as Phase.Offer).lostStreak
        _phase.value = Phase.InProgress(lost, 0, requiredSessions)
    }

    /**
     * Once celebrated is true, refresh skips its early Revived branch for this window.
     */
    fun dismissCelebration() {
        prefs.edit().putBoolean(celebratedKey(), true).apply()
        _phase.value = Phase.Hidden
    }

    /**
     * Called from refresh after the session count reaches requiredSessions. It grants the bonus
     * only when a streak is running and today is checked in.
     */
    private suspend fun apply(lostStreak: Int, currentStreak: Int, done: Int, now: ZonedDateTime) {
        // 仅在当前连读>0 且今日已签到时补发;否则保持进行中。
        if (currentStreak > 0) {
            val stats = app.sessionRecorder.getTodayStats()
            if (stats?.checkedIn == true) {
                val bonus = StreakRevivalRules.bonus(lostStreak, currentStreak)
                val effectiveDate = now.toLocalDate()
                StreakRevivalStore.write(context, bonus, effectiveDate)
                // The used flag is set only after the bonus is written, and refresh passes it to
                // the eligibility check.
                prefs.edit().putBoolean(usedKey(), true).apply()
                // 补发后使连读缓存失效并重读当前连读。
                app.sessionRecorder.invalidateStreakCache()
                val streak = app.sessionRecorder.computeCurrentStreak()
                // Mirrors the new streak into prefs, and max_streak only grows. For example,
                // stored max 9 and new streak 12 saves 12.
                prefs.edit().putInt("current_streak", streak).putInt("max_streak", maxOf(prefs.getInt("max_streak", 0), streak)).apply()
                _phase.value = Phase.Revived(streak)
                // 小组件刷新失败不影响已完成的补发。
                runCatching { AppContainer.instance.platform.widgets.refreshFromDatabase() }
                return
            }
        }
        // Stays InProgress even when done meets the requirement, so a later refresh retries the
        // grant after today's check-in.
        _phase.value = Phase.InProgress(lostStreak, done, requiredSessions)
    }
}
