/*
 * Outcomes of a streak-revival check: one eligible case carrying the lost streak, and four refusal
 * reasons.
 */
package com.pelrefen.japanese.domain.model

/**
 * 断签复原的可用性判定（纯领域）。UI 靠分支区别措辞。
 */
sealed interface StreakRevivalEligibility {
    data class Eligible(val lostStreak: Int) : StreakRevivalEligibility
    data object AlreadyUsed : StreakRevivalEligibility
    data object NotInWindow : StreakRevivalEligibility
    data object TooShort : StreakRevivalEligibility
    data object StreakIntact : StreakRevivalEligibility
}
