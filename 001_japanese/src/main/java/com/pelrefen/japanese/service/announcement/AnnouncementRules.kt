/*
 * Decides which announcements an install sees by combining audience targeting, scheduling windows,
 * a stable rollout bucket and per-announcement frequency limits. matchesAudience is the shared
 * targeting filter behind inboxList, pickPopup and pickBanner. The two pickers then apply per-id
 * AnnouncementLocalState through the frequency gate and take the top item by byPriority. After
 * display, the caller derives the next state with afterImpression, using
 * shouldCountBannerImpression for banners, and passes it back into later calls. Every day
 * comparison uses local dates in the given ZoneId, so one zone should be used throughout.
 */
package com.pelrefen.japanese.service.announcement

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Pure announcement eligibility / selection rules. There is deliberately NO Android-framework or
 * kotlinx-serialization dependency here:
 *   - time is passed in (no internal clock),
 *   - calendar-day keys are derived from an explicit epoch-millis + ZoneId so every decision is
 *     testable,
 *   - persistence is abstracted behind [AnnouncementLocalState] values.
 */
object AnnouncementRules {

    /**
     * 32-bit FNV-1a over the UTF-8 bytes of [text]; returns an unsigned 32-bit value as a Long
     * in `[0, 2^32)`.
     */
    fun fnv1a32(text: String): Long {
        var hash = 0x811C9DC5L
        for (b in text.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xff undoes sign extension, so a UTF-8 byte such as 0xE3 is mixed in as
            // 227 rather than as a negative number.
            hash = hash xor (b.toLong() and 0xffL)
            // The mask keeps only the low 32 bits, so the hash stays non-negative and below 2^32.
            // The product is under 2^57, so Long arithmetic never overflows before the mask.
            hash = (hash * 0x01000193L) and 0xFFFFFFFFL
        }
        return hash
    }

    /** Deterministic rollout gate. `null`/≥100 ⇒ everyone; ≤0 ⇒ nobody; else stable bucket `< pct`. */
    fun inRollout(installId: String, announcementId: String, percent: Int?): Boolean {
        if (percent == null || percent >= 100) return true
        if (percent <= 0) return false
        // The key joins install and announcement, so each announcement buckets installs
        // independently. The bucket is 0..99, and percent 30 admits buckets 0..29, the same
        // installs on every call.
        return fnv1a32("$installId:$announcementId") % 100 < percent
    }

    /**
     * Parse an ISO-8601 instant to UTC epoch-millis, or null for null/blank/unparseable. Accepts
     * both RFC-3339 (`Z`/offset) and plain ISO-8601 instants.
     */
    fun parseTime(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        // OffsetDateTime.parse handles "Z" and "+09:00" offsets, and Instant.parse is the
        // fallback. If both throw, the result is null rather than an exception.
        return runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
            .recoverCatching { Instant.parse(raw).toEpochMilli() }
            .getOrNull()
    }

    /** Local yyyy-MM-dd calendar-day key for "show on a new day" popup gating. */
    fun dayKey(now: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate().toString()

    /** Whole calendar days from [from] to [to] in local time, floored at 0. */
    fun calendarDays(from: Long, to: Long, zone: ZoneId = ZoneId.systemDefault()): Int {
        val a = Instant.ofEpochMilli(from).atZone(zone).toLocalDate()
        val b = Instant.ofEpochMilli(to).atZone(zone).toLocalDate()
        // Days are counted between local dates, not 24-hour spans, so 23:59 to 00:01 the next day
        // gives 1. A reversed range gives a negative count, which is floored to 0.
        return ChronoUnit.DAYS.between(a, b).toInt().coerceAtLeast(0)
    }

    /** Whole local calendar days since first launch, floored at 0. */
    fun installDays(firstLaunchAt: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): Int =
        calendarDays(firstLaunchAt, now, zone)

    /** Scheduling window: now must be within [startsAt, endsAt). Unparsable dates are ignored. */
    fun inTimeWindow(a: Announcement, now: Long): Boolean {
        // Start is inclusive and end exclusive. A missing or unparseable bound leaves that side of
        // the window open.
        parseTime(a.startsAt)?.let { if (now < it) return false }
        parseTime(a.endsAt)?.let { if (now >= it) return false }
        return true
    }

    /** Does this announcement target the given audience right now? (Not frequency — see [canProactivelyShow].) */
    fun matchesAudience(
        a: Announcement,
        audience: AnnouncementAudience,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        if (a.id.isBlank()) return false
        if (!inTimeWindow(a, now)) return false
        val r = a.rules
        // newUserMaxDays = 7 admits installDays 0 through 7, and oldUserMinDays below is inclusive
        // as well.
        r.newUserMaxDays?.let { if (audience.installDays > it) return false }
        r.oldUserMinDays?.let { if (audience.installDays < it) return false }
        r.minStudyDays?.let { if (audience.studyDays < it) return false }
        val levels = r.levels
        if (!levels.isNullOrEmpty()) {
            // Once a levels list is set, an audience with no level never matches. The comparison
            // ignores case, so "N5" matches "n5".
            val level = audience.level ?: return false
            val lower = level.lowercase()
            if (levels.none { it.lowercase() == lower }) return false
        }
        r.inactiveMinDays?.let {
            // An install with no recorded previous open never matches an inactivity rule. With
            // inactiveMinDays = 3, a previous open on Monday matches from Thursday on.
            val prev = audience.previousAppOpenAt ?: return false
            if (calendarDays(prev, now, zone) < it) return false
        }
        // The rollout bucket is checked last, after every deterministic targeting rule has passed.
        return inRollout(audience.installId, a.id, r.rolloutPercent)
    }

    /** Hub/inbox list: every in-window audience match regardless of read/freq, newest first. */
    fun inboxList(
        items: List<Announcement>,
        audience: AnnouncementAudience,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Announcement> =
        items.filter { matchesAudience(it, audience, now, zone) }
            .sortedByDescending { parseTime(it.publishedAt) ?: 0L }

    /** Frequency gate for a single announcement (mode/intervalDays/maxImpressions/stop/neverRemind). */
    fun canProactivelyShow(
        a: Announcement,
        state: AnnouncementLocalState,
        now: Long,
        shownThisLaunch: Set<String>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // These hard stops apply before any mode. A null or zero maxImpressions means unlimited.
        if (state.neverRemind) return false
        val f = a.freq
        if (f.stopAfterClick && state.clicked) return false
        val max = f.maxImpressions ?: 0
        if (max > 0 && state.impressions >= max) return false
        // "once" allows a show only while impressions is 0, and "every_launch" allows one per
        // launch via shownThisLaunch. Any other mode string falls through to the day-interval
        // rule.
        when (f.mode) {
            "once" -> return state.impressions == 0
            "every_launch" -> return a.id !in shownThisLaunch
            else -> {
                // A missing interval defaults to 3 days, and 0 or a negative value becomes 1, at
                // most once per calendar day.
                val days = (f.intervalDays ?: 3).coerceAtLeast(1)
                // An item never shown before passes immediately.
                val last = state.lastShownAt ?: return true
                return calendarDays(last, now, zone) >= days
            }
        }
    }

    /**
     * Choose the single eligible Popup for this launch. Normal Popups are shown at most once per
     * local day and not on the install day; maintenance items bypass the day-throttle but still
     * honor `stopAfterClick`/`neverRemind`.
     */
    fun pickPopup(
        items: List<Announcement>,
        states: Map<String, AnnouncementLocalState>,
        audience: AnnouncementAudience,
        globals: AnnouncementGlobals,
        now: Long,
        popupsAllowed: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Announcement? {
        // Only one popup is offered per launch, and none at all when the caller disallows popups.
        if (!popupsAllowed) return null
        if (globals.popupShownThisLaunch) return null
        val today = dayKey(now, zone)
        // Maintenance items skip the day throttle, even on the install day. Other popups need
        // lastPopupDay to differ from today and installDays > 0.
        return items.asSequence()
            .filter { it.style == "popup" }
            .filter { matchesAudience(it, audience, now, zone) }
            .filter { it.isMaintenance || (globals.lastPopupDay != today && audience.installDays > 0) }
            .filter { a ->
                val s = states[a.id] ?: AnnouncementLocalState()
                // An id with no stored state is judged as a fresh default state.
                canProactivelyShow(a, s, now, globals.shownThisLaunch, zone)
            }
            .sortedWith(byPriority)
            .firstOrNull()
    }

    /**
     * Choose the Banner shown on Home. A user dismiss (X) hides the CURRENT revision (not
     * `neverRemind`); a new revision is shown again. The frequency counter increments once per local
     * day (see [shouldCountBannerImpression]). When Popups are not allowed, Popups are offered here
     * instead.
     */
    fun pickBanner(
        items: List<Announcement>,
        states: Map<String, AnnouncementLocalState>,
        audience: AnnouncementAudience,
        globals: AnnouncementGlobals,
        now: Long,
        popupsAllowed: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Announcement? {
        val today = dayKey(now, zone)
        // When popups are not allowed, popup-style items compete for the banner slot alongside
        // banners.
        return items.asSequence()
            .filter { it.style == "banner" || (!popupsAllowed && it.style == "popup") }
            .filter { matchesAudience(it, audience, now, zone) }
            .filter { a ->
                val s = states[a.id] ?: AnnouncementLocalState()
                // A dismissal hides only the revision that was dismissed, so a changed revision
                // shows again.
                if (s.bannerDismissedRevision != null && s.bannerDismissedRevision == a.revision) return@filter false
                if (s.neverRemind) return@filter false
                if (a.freq.stopAfterClick && s.clicked) return@filter false
                // A banner already shown today keeps showing for the rest of the day;
                // otherwise apply the normal frequency gate.
                val shownToday = s.lastShownAt != null && dayKey(s.lastShownAt, zone) == today
                // shownToday bypasses the frequency gate. A "once" banner already counted today
                // therefore stays visible until the local day ends.
                shownToday || canProactivelyShow(a, s, now, globals.shownThisLaunch, zone)
            }
            .sortedWith(byPriority)
            .firstOrNull()
    }

    /**
     * Count a banner impression at most once per local day (repeat home visits the same day do
     * not advance the frequency counter).
     */
    fun shouldCountBannerImpression(
        state: AnnouncementLocalState,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean = state.lastShownAt?.let { dayKey(it, zone) != dayKey(now, zone) } ?: true

    /** State produced by showing (not clicking) an announcement. */
    fun afterImpression(state: AnnouncementLocalState, now: Long, isPopup: Boolean): AnnouncementLocalState =
        state.copy(
            impressions = state.impressions + 1,
            lastShownAt = now,
            // Showing a Popup marks it read; a Banner impression leaves read state unchanged.
            read = state.read || isPopup,
        )

    /** Unread displayed items = inbox items without a local read mark. */
    fun unreadCount(inbox: List<Announcement>, states: Map<String, AnnouncementLocalState>): Int =
        inbox.count { states[it.id]?.read != true }

    /** Open buttons: https-only and never empty. */
    fun isAllowedUrl(raw: String?): Boolean =
        raw != null && raw.trim().lowercase().startsWith("https://") && raw.trim().length > 8

    /** Map app platform + desktop OS to the server platform enum. */
    fun platformFor(clientType: String, osName: String?): String = when {
        clientType == "android" -> "android"
        // Any OS name containing "win" in any case maps to windows, and a null or other name maps
        // to mac.
        osName?.lowercase()?.contains("win") == true -> "windows"
        else -> "mac"
    }

    /**
     * Higher priority wins, and ties go to the newer publishedAt. A missing or unparseable date
     * counts as epoch 0 and sorts last among equals.
     */
    private val byPriority = compareByDescending<Announcement> { it.priority }
        .thenByDescending { parseTime(it.publishedAt) ?: 0L }
}
