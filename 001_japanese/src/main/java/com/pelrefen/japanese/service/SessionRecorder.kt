/*
 * Records a guest learner's study activity into per-day stats rows, a per-day word-count store, a
 * reps table and a sessions table, and reads them back as streaks, monthly totals, weekly
 * calendars and trends. Every date key is a zero-padded yyyy-MM-dd string in the system default
 * zone. Answer summaries instead read review_log answer times and bucket them into those same
 * local days. Writers that change a day's counters do a read-modify-write inside an immediate
 * transaction on the writer connection, using ensureStats to create the day's row first, and then
 * clear the in-memory streak cache. computeCurrentStreak refills that cache, keyed by today, a DAO
 * fingerprint and the streak revival state.
 */
package com.pelrefen.japanese.service

import androidx.room.immediateTransaction
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.GuestDailyStats
import com.pelrefen.japanese.data.db.entity.GuestStudySession
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.repository.DailyWordsStore
import com.pelrefen.japanese.data.repository.MetricsStore
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import com.pelrefen.japanese.domain.model.StreakRevivalRules
import com.pelrefen.japanese.domain.model.StudyMode
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The default cancelStudyReminders lambda cancels the daily reminder, the streak protection
 * reminder and the persona call through AppContainer. Passing another lambda replaces that
 * behaviour; recordQbankCompletion is the only caller in this class.
 */
class SessionRecorder(
    internal val db: AppDatabase,
    internal val dailyWords: DailyWordsStore = DailyWordsStore(db),
    private val cancelStudyReminders: () -> Unit = {
        if (AppContainer.isInitialized) {
            AppContainer.instance.notificationService.let {
                it.cancelDailyReminder()
                it.cancelStreakProtectionReminder()
                it.cancelPersonaCall()
            }
        }
    }
) {
    // Zero-padding keeps keys the same length, so the "year-month%" LIKE patterns built below
    // match exactly the keys of one month.
    private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    // LocalDate.now() uses the system default zone, the same zone recordAnswer and the answer
    // summaries use to derive day keys.
    private fun getTodayKey(): String = LocalDate.now().format(dateFormatter)

    internal suspend fun ensureTodayStats(): GuestDailyStats = ensureStats(getTodayKey())

    // Returns the stored row, or inserts an unchecked row and returns a copy that carries the
    // generated id, so a caller that copies and upserts it writes with that id. The inner return
    // exits ensureStats itself. It is not transactional on its own, so writers call it inside
    // their transaction.
    internal suspend fun ensureStats(key: String): GuestDailyStats {
        return db.statsDao().getDailyStats(key) ?: GuestDailyStats(date = key, checkedIn = false).also {
            val id = db.statsDao().upsertDailyStats(it)
            return it.copy(id = id)
        }
    }

    // Because the read (ensureTodayStats) and the write happen inside one immediate transaction,
    // two concurrent increments cannot both read the same old value. The change lambda receives
    // the current row and returns the row to store, and that row is also returned.
    private suspend fun updateTodayStats(change: (GuestDailyStats) -> GuestDailyStats): GuestDailyStats {
        return db.useWriterConnection { c ->
            c.immediateTransaction {
                val updated = change(ensureTodayStats())
                db.statsDao().upsertDailyStats(updated)
                updated
            }
        }
    }

    // A check-in is refused, and no row is created, unless today's row already shows study
    // activity.
    suspend fun checkin(): Boolean {
        if (!hasAnyStudyActivityToday()) return false
        updateTodayStats { it.copy(checkedIn = true) }
        invalidateStreakCache()
        return true
    }

    // Zero or negative confirmed answers change nothing and return false. The trailing
    // computeCurrentStreak result is discarded; the call only refills the cache after the
    // invalidation.
    suspend fun recordQbankCompletion(confirmedAnswers: Int): Boolean {
        if (confirmedAnswers <= 0) return false
        updateTodayStats { it.copy(checkedIn = true) }
        cancelStudyReminders()
        invalidateStreakCache()
        computeCurrentStreak()
        return true
    }

    // Reads only and never creates today's row; a missing row counts as not checked in.
    suspend fun isCheckedInToday(): Boolean = db.statsDao().getDailyStats(getTodayKey())?.checkedIn ?: false

    // NONE from classify (already reviewed today by lastReviewedAt) is folded into REVIEWED here,
    // so the per-day dedup in dailyWords decides. Example: prior with 3 answers reviewed earlier
    // today gives REVIEWED, and if the word was already inserted for today the insert fails and
    // NONE is returned.
    suspend fun recordAnswer(wordId: Long, prior: GuestWordProgress?, answeredAt: Instant = Instant.now()): DailyCountKind {
        val day = LocalDate.ofInstant(answeredAt, ZoneId.systemDefault())
        val kind = DailyCountKind.classify(prior, day).let {
            if (it == DailyCountKind.LEARNED) DailyCountKind.LEARNED else DailyCountKind.REVIEWED
        }
        val key = day.format(dateFormatter)
        try {
            // The backing table is ensured before the writer connection is opened.
            dailyWords.ensureTable()
            val counted = db.useWriterConnection { c ->
                c.immediateTransaction {
                    // A word is counted at most once per day.
                    val inserted = dailyWords.insertInTransaction(this, key, wordId, reviewed = kind == DailyCountKind.REVIEWED)
                    // An already-counted word leaves the stats row untouched and makes the method
                    // return NONE.
                    if (!inserted) return@immediateTransaction false
                    val stats = ensureStats(key)
                    db.statsDao().upsertDailyStats(
                        if (kind == DailyCountKind.LEARNED) stats.copy(checkedIn = true, wordsLearned = stats.wordsLearned + 1)
                        else stats.copy(checkedIn = true, wordsReviewed = stats.wordsReviewed + 1)
                    )
                    true
                }
            }
            // When nothing was counted, the streak cache is kept because no row changed.
            if (!counted) return DailyCountKind.NONE
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("[SessionRecorder] recordAnswer 失败 word=$wordId: $e")
            return DailyCountKind.NONE
        }
        // The cache is invalidated only after a new count was committed.
        invalidateStreakCache()
        return kind
    }

    suspend fun recordConjugationAnswer(wordId: Long) {
        // Every call adds one rep. Unlike recordAnswer there is no per-word, per-day dedup, and
        // the streak is recomputed right away.
        updateTodayStats { it.copy(checkedIn = true, conjugationReps = it.conjugationReps + 1) }
        invalidateStreakCache()
        computeCurrentStreak()
    }

    // date must be a yyyy-MM-dd key; a day without a row yields 0.
    suspend fun conjugationCount(date: String): Int = db.statsDao().getDailyStats(date)?.conjugationReps ?: 0

    suspend fun recordGrammarAnswer(grammarId: Long, isNewlyLearned: Boolean) {
        // Each call increments either grammarLearned or grammarReviewed with no dedup. The cache
        // is cleared but not refilled.
        updateTodayStats {
            if (isNewlyLearned) it.copy(checkedIn = true, grammarLearned = it.grammarLearned + 1)
            else it.copy(checkedIn = true, grammarReviewed = it.grammarReviewed + 1)
        }
        invalidateStreakCache()
    }

    // Any failure from the store reads as 0.
    suspend fun todayReviewedMistakeCount(): Int = runCatching { dailyWords.reviewedMistakeCount(getTodayKey()) }.getOrDefault(0)

    data class DailyAnswerSummary(
        val correct: Int = 0,
        val total: Int = 0,
        val longestCorrectRun: Int = 0,
    ) {
        // Returns the new summary together with the updated current run, because the summary keeps
        // only the longest run. Example: run 2 and a correct answer give run 3 and
        // longestCorrectRun max(old, 3); a wrong answer resets the run to 0 and leaves the longest
        // unchanged.
        internal fun appending(isCorrect: Boolean, run: Int): Pair<DailyAnswerSummary, Int> {
            val nextRun = if (isCorrect) run + 1 else 0
            return DailyAnswerSummary(
                correct = correct + if (isCorrect) 1 else 0,
                total = total + 1,
                longestCorrectRun = max(longestCorrectRun, nextRun),
            ) to nextRun
        }
    }

    internal data class AnswerRow(
        val occurredAt: String,
        val contentType: String,
        val verdict: String,
        val rawRating: Int,
    )

    suspend fun dailyAnswerSummaries(from: LocalDate, to: LocalDate): Map<String, DailyAnswerSummary> {
        /**
         * An inverted range yields an empty map without querying.
         */
        if (to.isBefore(from)) return emptyMap()
        val zone = ZoneId.systemDefault()
        /**
         * The bounds form the half-open range [start of from, start of the day after to) in the
         * system zone. They are rendered with Instant.toString() and compared as text against
         * occurred_at.
         */
        val lowerInstant = from.atStartOfDay(zone).toInstant().toString()
        val upperInstant = to.plusDays(1).atStartOfDay(zone).toInstant().toString()

        /**
         * Word answers count only when their question type is in this list (placement and
         * intervention answers count under their own rules). Grammar cloze and choice rows count.
         */
        val countedWordTypes = listOf(
            "classic", "simple", "review", "spell", "dictation", "fill_blank",
            "listen_quiz", "sentence", "grind", "workout", "test",
        )

        val rows: List<AnswerRow> = runCatching {
            db.useReaderConnection { c ->
                dailyAnswerSummaryRows(c, countedWordTypes, from, to, lowerInstant, upperInstant)
            }
        }.onFailure {
            println("[SessionRecorder] dailyAnswerSummaries 失败: $it")
        }.getOrDefault(emptyList())

        val result = mutableMapOf<String, DailyAnswerSummary>()
        val runByDay = mutableMapOf<String, Int>()
        /**
         * Rows arrive ordered by occurred_at, so each day's run follows the order in which the
         * answers were given.
         */
        for (row in rows) {
            // Rows whose timestamp cannot be parsed are skipped.
            val instant = MetricsStore.parseInstant(row.occurredAt) ?: continue
            val key = LocalDate.ofInstant(instant, zone).format(dateFormatter)
            val correct = if (row.contentType == "grammar") {
                // A grammar answer is correct when its rating is above AGAIN's quality.
                row.rawRating > ReviewRating.AGAIN.quality
            } else {
                // An unknown verdict string is treated as WRONG before
                // WordRepository.countsAsCorrect decides.
                val verdict = ReviewVerdict.entries.find { it.rawValue == row.verdict } ?: ReviewVerdict.WRONG
                WordRepository.countsAsCorrect(verdict, row.rawRating)
            }
            // Runs are tracked per local day, so a correct streak never carries over midnight.
            val appended = (result[key] ?: DailyAnswerSummary()).appending(correct, runByDay[key] ?: 0)
            result[key] = appended.first
            runByDay[key] = appended.second
        }
        return result
    }

    suspend fun todayAnswerSummary(): DailyAnswerSummary {
        val today = LocalDate.now()
        val key = today.format(dateFormatter)
        // A day with no counted answers yields an empty summary.
        return dailyAnswerSummaries(today, today)[key] ?: DailyAnswerSummary()
    }

    // Returns (correct, total) for today.
    suspend fun todayAnswerCounts(): Pair<Int, Int> = todayAnswerSummary().let { it.correct to it.total }

    // INSERT OR IGNORE creates today's row at 0 when it is missing, so the following UPDATE always
    // finds a row to increment.
    suspend fun recordRep(wordId: Long) {
        ensureRepStatsTable()
        db.useWriterConnection { c ->
            c.usePrepared("INSERT OR IGNORE INTO guest_rep_stats(date, reps_count) VALUES (?, 0)") {
                it.bindText(1, getTodayKey()); it.step()
            }
            c.usePrepared("UPDATE guest_rep_stats SET reps_count = reps_count + 1 WHERE date = ?") {
                it.bindText(1, getTodayKey()); it.step()
            }
        }
    }

    // Returns 0 when today has no row; the table is created first so the SELECT cannot fail on a
    // missing table.
    suspend fun getTodayReps(): Int {
        ensureRepStatsTable()
        return db.useReaderConnection { c ->
            c.usePrepared("SELECT reps_count FROM guest_rep_stats WHERE date = ?") {
                it.bindText(1, getTodayKey())
                if (it.step()) it.getLong(0).toInt() else 0
            }
        }
    }

    suspend fun recordStudySeconds(seconds: Int, endingAt: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()) {
        // Non-positive durations are ignored.
        if (seconds <= 0) return
        // The interval ending at endingAt is split by local day, and all parts are added in one
        // transaction.
        val parts = splitAcrossMidnight(seconds, endingAt, zone)
        db.useWriterConnection { c ->
            c.immediateTransaction {
                for ((date, partSeconds) in parts) {
                    val stats = ensureStats(date)
                    db.statsDao().upsertDailyStats(stats.copy(studySeconds = stats.studySeconds + partSeconds))
                }
            }
        }
    }

    // Walks from start toward endingAt one local day at a time. Example: 600 s ending at 00:03:00
    // starts at 23:53:00 the day before and yields [(previous day, 420), (that day, 180)]. Because
    // dayEnd comes from atStartOfDay, days shortened or lengthened by a zone transition are split
    // at their real midnight.
    internal fun splitAcrossMidnight(seconds: Int, endingAt: Instant, zone: ZoneId): List<Pair<String, Int>> {
        val start = endingAt.minusSeconds(seconds.toLong())
        val out = mutableListOf<Pair<String, Int>>()
        var assigned = 0
        var cursor = start
        while (cursor < endingAt) {
            val day = LocalDate.ofInstant(cursor, zone)
            val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant()
            val end = minOf(dayEnd, endingAt)
            // Cumulative from `start` so the parts always sum to `seconds`.
            val cumulative = Duration.between(start, end).seconds.toInt()
            val delta = cumulative - assigned
            // Zero-length parts are not emitted.
            if (delta > 0) out.add(day.format(dateFormatter) to delta)
            assigned = cumulative
            cursor = end
        }
        return out
    }

    suspend fun recordStudyMinutes(minutes: Int) {
        if (minutes <= 0) return
        // Goes through the same midnight split as recordStudySeconds, ending now.
        recordStudySeconds(minutes * 60)
    }

    // Creates the reps table if it is absent; both reps methods call this before touching the
    // table.
    private suspend fun ensureRepStatsTable() {
        db.useWriterConnection { c ->
            c.usePrepared(
                "CREATE TABLE IF NOT EXISTS guest_rep_stats (date TEXT NOT NULL PRIMARY KEY, reps_count INTEGER NOT NULL DEFAULT 0)"
            ) { it.step() }
        }
    }

    // Delegates with the mode's rawValue.
    suspend fun endSession(
        mode: StudyMode,
        wordsStudied: Int,
        correct: Int,
        incorrect: Int,
        durationSeconds: Int,
        creditedSeconds: Int = 0,
        jlptLevel: String? = null
    ) = endSession(mode.rawValue, wordsStudied, correct, incorrect, durationSeconds, creditedSeconds, jlptLevel)

    suspend fun endSession(
        modeName: String,
        wordsStudied: Int,
        correct: Int,
        incorrect: Int,
        durationSeconds: Int,
        creditedSeconds: Int = 0,
        jlptLevel: String? = null
    ) {
        // Credit only the part of the session's time that was not already credited.
        recordStudySeconds(maxOf(0, durationSeconds - maxOf(0, creditedSeconds)))
        // Only durationSeconds minus the non-negative creditedSeconds goes into daily stats, but
        // the session row keeps the full duration. Example: duration 300 with 120 credited adds
        // 180 seconds. startedAt is now minus the full duration, in local date-time.
        val endedAt = LocalDateTime.now()
        val startedAt = endedAt.minusSeconds(durationSeconds.toLong())
        val dao = db.statsDao()
        dao.insertSession(
            GuestStudySession(
                sessionId = UUID.randomUUID().toString(),
                mode = modeName,
                jlptLevel = jlptLevel,
                wordsStudied = wordsStudied,
                correctCount = correct,
                incorrectCount = incorrect,
                durationSeconds = durationSeconds,
                startedAt = startedAt.format(dateTimeFormatter),
                endedAt = endedAt.format(dateTimeFormatter)
            )
        )
    }

    // A missing row counts as no activity.
    suspend fun hasAnyStudyActivityToday(): Boolean = getTodayStats()?.hasStudyActivity ?: false

    suspend fun getTodayStats(): GuestDailyStats? {
        return db.statsDao().getDailyStats(getTodayKey())
    }

    // The cache is valid only while streakCacheDate equals today's key and streakFingerprint
    // equals the current key.
    private var cachedStreak: Int? = null
    private var streakCacheDate: String? = null
    private var streakFingerprint: String? = null

    suspend fun computeCurrentStreak(): Int {
        val today = getTodayKey()
        // If the fingerprint query fails, a nanoTime-based value stands in, so the key cannot
        // match the cached one and the streak is recomputed.
        val fingerprint = runCatching { db.statsDao().checkinFingerprint() }.getOrNull() ?: "err|${System.nanoTime()}"
        // Revival bonus state is part of the key, so a change in StreakRevivalStore forces a
        // recompute.
        val revivalKey = "${StreakRevivalStore.bonusDays}|${StreakRevivalStore.bonusDate ?: "-"}"
        val key = "$fingerprint|$revivalKey"
        val c = cachedStreak
        if (c != null && streakCacheDate == today && streakFingerprint == key) return c

        val allDates = db.statsDao().getAllCheckedInDates().map { it.date }.toSet()
        // With no checked-in dates the method returns 0 and leaves the cache empty.
        if (allDates.isEmpty()) return 0

        var streak = 0
        val todayDate = LocalDate.now()
        var checkDate = todayDate
        var chainEndsToday = false
        // If today is not checked in, counting starts from yesterday, so an unfinished today does
        // not break the streak. Example: the three previous days checked in but not today gives
        // streak 3 with chainEndsToday false.
        if (allDates.contains(today)) {
            chainEndsToday = true
        } else {
            checkDate = checkDate.minusDays(1)
        }
        while (allDates.contains(checkDate.format(dateFormatter))) {
            streak++
            checkDate = checkDate.minusDays(1)
        }
        // The raw consecutive count is passed to StreakRevivalRules along with the bonus state,
        // and its result is what gets cached and returned.
        val effective = StreakRevivalRules.effectiveStreak(
            streak, chainEndsToday, StreakRevivalStore.bonusDays, StreakRevivalStore.bonusDate, todayDate,
        )
        cachedStreak = effective
        streakCacheDate = today
        streakFingerprint = key
        return effective
    }

    fun invalidateStreakCache() {
        // All three fields are cleared, so the next computeCurrentStreak always recomputes.
        cachedStreak = null
        streakCacheDate = null
        streakFingerprint = null
    }

    // since is formatted like session timestamps; failures read as 0.
    suspend fun countSessions(since: LocalDateTime): Int = runCatching {
        db.statsDao().countSessionsSince(since.format(dateTimeFormatter))
    }.getOrDefault(0)

    suspend fun computeMaxStreak(): Int {
        // Unparseable date strings are dropped before sorting.
        val allDates = db.statsDao().getAllCheckedInDates().mapNotNull {
            runCatching { LocalDate.parse(it.date, dateFormatter) }.getOrNull()
        }.sorted()

        if (allDates.isEmpty()) return 0

        // A single date gives 1. Duplicate dates (diff 0) neither extend nor reset the run.
        // Example: days 1, 2, 3, 5, 6 give 3.
        var maxStreak = 1
        var currentStreak = 1
        for (i in 1 until allDates.size) {
            val diff = allDates[i].toEpochDay() - allDates[i - 1].toEpochDay()
            if (diff == 1L) {
                currentStreak++
                maxStreak = maxOf(maxStreak, currentStreak)
            } else if (diff > 1L) {
                currentStreak = 1
            }
        }
        return maxStreak
    }

    suspend fun getCheckedInDates(year: Int, month: Int): List<String> {
        // The zero-padded year and month followed by % form a LIKE pattern matching every key in
        // that month.
        val prefix = "%04d-%02d".format(year, month)
        return db.statsDao().getCheckedInDates("$prefix%").map { it.date }
    }

    suspend fun getTotalStudyMinutes(): Int {
        // Each row prefers exact seconds over its stored minutes, and the total is rounded to the
        // nearest minute, so 90 s gives 2.
        return minutesFromSeconds(db.statsDao().getAllDailyStats())
    }

    /** Study time for aggregated rows, preferring exact seconds over minutes. */
    internal fun minutesFromSeconds(rows: List<GuestDailyStats>): Int =
        (rows.sumOf { if (it.studySeconds > 0) it.studySeconds else it.studyMinutes * 60 }.toDouble() / 60).roundToInt()

    suspend fun getMonthlyStats(year: Int, month: Int): MonthlyStats? {
        // Builds the same month prefix pattern as getCheckedInDates.
        val prefix = "%04d-%02d".format(year, month)
        val allStats = db.statsDao().getStatsByMonth("$prefix%")
        // Returns null when the month has no rows at all. grammarPoints adds learned and reviewed
        // grammar.
        if (allStats.isEmpty()) return null
        return MonthlyStats(
            wordsLearned = allStats.sumOf { it.wordsLearned },
            wordsReviewed = allStats.sumOf { it.wordsReviewed },
            studyMinutes = minutesFromSeconds(allStats),
            grammarPoints = allStats.sumOf { it.grammarLearned + it.grammarReviewed },
            conjugationReps = allStats.sumOf { it.conjugationReps }
        )
    }

    // Splits the sorted check-in dates into runs of consecutive days. A run counts in full if any
    // of its days falls in the month. Example: a run from the 28th of the previous month through
    // the 3rd counts as 6 days for this month.
    suspend fun longestChainTouchingMonth(year: Int, month: Int): Int {
        val monthPrefix = "%04d-%02d".format(year, month)
        val days = db.statsDao().getAllCheckedInDates().mapNotNull {
            runCatching { LocalDate.parse(it.date, dateFormatter) }.getOrNull()
        }.sorted()
        if (days.isEmpty()) return 0
        var best = 0
        var chain = mutableListOf<LocalDate>()

        // Records the current chain if it touches the month, then starts an empty one.
        fun settle() {
            if (chain.any { it.format(dateFormatter).startsWith(monthPrefix) }) {
                best = maxOf(best, chain.size)
            }
            chain = mutableListOf()
        }
        for (d in days) {
            val last = chain.lastOrNull()
            when {
                last == null -> chain = mutableListOf(d)
                d.toEpochDay() - last.toEpochDay() == 1L -> chain.add(d)
                // A repeated date leaves the chain as it is.
                d.toEpochDay() - last.toEpochDay() == 0L -> { /* duplicate date */ }
                else -> {
                    settle()
                    chain = mutableListOf(d)
                }
            }
        }
        // The final chain is never followed by a gap, so it is settled here.
        settle()
        return best
    }

    enum class DailyCountKind {
        LEARNED,
        REVIEWED,
        NONE;

        companion object {
            /**
             * A word is a first encounter with no progress row or with zero answers.
             */
            fun isFirstEncounter(prior: GuestWordProgress?): Boolean =
                prior == null || prior.correctCount + prior.incorrectCount == 0

            /** LEARNED for a first encounter, NONE if already reviewed on [today], otherwise REVIEWED. */
            fun classify(prior: GuestWordProgress?, today: LocalDate = LocalDate.now()): DailyCountKind {
                if (prior == null || isFirstEncounter(prior)) return LEARNED
                // lastReviewedAt is parsed as an ISO local date-time; an unparseable value becomes
                // null, which never equals today, so the result is REVIEWED.
                val last = prior.lastReviewedAt?.let {
                    runCatching { LocalDateTime.parse(it).toLocalDate() }.getOrNull()
                }
                return if (last == today) NONE else REVIEWED
            }
        }
    }

    data class MonthlyStats(
        val wordsLearned: Int,
        val wordsReviewed: Int,
        val studyMinutes: Int,
        val grammarPoints: Int,
        val conjugationReps: Int
    )

    data class RangeStats(
        val wordsLearned: Int,
        val wordsReviewed: Int,
        val studyMinutes: Int
    )

    /** Last [days] days inclusive of today. */
    suspend fun getStatsForLastDays(days: Int): RangeStats {
        /**
         * Non-positive day counts return zeros without a query. studyMinutes prefers each day's
         * seconds over its stored minutes, as minutesFromSeconds does.
         */
        if (days <= 0) return RangeStats(0, 0, 0)
        val start = LocalDate.now().minusDays((days - 1).toLong()).format(dateFormatter)
        val end = getTodayKey()
        val allStats = db.statsDao().getStatsBetween(start, end)
        return RangeStats(
            wordsLearned = allStats.sumOf { it.wordsLearned },
            wordsReviewed = allStats.sumOf { it.wordsReviewed },
            studyMinutes = minutesFromSeconds(allStats)
        )
    }

    suspend fun getAllDailyStats(): List<GuestDailyStats> = db.statsDao().getAllDailyStats()

    suspend fun getSessionsByDate(date: String): List<GuestStudySession> = db.statsDao().getSessionsByDate(date)

    suspend fun getRecentSessions(limit: Int = 200): List<GuestStudySession> = db.statsDao().getRecentSessions(limit)

    data class CalendarWeekStats(
        val learned: Int,
        val reviewed: Int,
        val minutes: Int,
        val daily: List<Int>
    )

    /** Totals for the week containing today, shifted back [weeksAgo] weeks. */
    suspend fun getCalendarWeekStats(weeksAgo: Int = 0): CalendarWeekStats {
        // with(MONDAY) moves to the Monday of the Monday-to-Sunday week holding today, so on a
        // Sunday it goes back six days.
        val monday = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(weeksAgo.toLong())
        val sunday = monday.plusDays(6)
        val dao = db.statsDao()
        val rows = dao.getStatsBetween(monday.format(dateFormatter), sunday.format(dateFormatter))
        val byDate = rows.associateBy { it.date }
        // Always seven entries, Monday through Sunday, with 0 for days that have no row.
        val daily = (0..6).map { byDate[monday.plusDays(it.toLong()).format(dateFormatter)]?.wordsLearned ?: 0 }
        return CalendarWeekStats(
            learned = rows.sumOf { it.wordsLearned },
            reviewed = rows.sumOf { it.wordsReviewed },
            minutes = minutesFromSeconds(rows),
            daily = daily,
        )
    }

    // hasActivity's meaning depends on the builder: getCalendarWeekTrend uses hasStudyActivity
    // alone, while getRecentTrend also counts checked-in days.
    data class TrendDay(val date: String, val wordCount: Int, val hasActivity: Boolean)

    /** Per-day words learned across the Monday-anchored week containing today, shifted
     *  back [weeksAgo] weeks. */
    suspend fun getCalendarWeekTrend(weeksAgo: Int = 0): List<TrendDay> {
        /**
         * Uses the same Monday-anchored week as getCalendarWeekStats.
         */
        val monday = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(weeksAgo.toLong())
        val sunday = monday.plusDays(6)
        val dao = db.statsDao()
        val rows = dao.getStatsBetween(monday.format(dateFormatter), sunday.format(dateFormatter))
        val byDate = rows.associateBy { it.date }
        return (0..6).map { offset ->
            val key = monday.plusDays(offset.toLong()).format(dateFormatter)
            val row = byDate[key]
            TrendDay(key, row?.wordsLearned ?: 0, row?.hasStudyActivity ?: false)
        }
    }

    /** Per-day words learned over the last [days] days (oldest first). */
    suspend fun getRecentTrend(days: Int = 7): List<TrendDay> {
        // Non-positive counts give an empty list. Otherwise there are exactly days entries, oldest
        // first, with missing days filled as zero.
        if (days <= 0) return emptyList()
        val today = LocalDate.now()
        val start = today.minusDays((days - 1).toLong())
        val dao = db.statsDao()
        val rows = dao.getStatsBetween(start.format(dateFormatter), today.format(dateFormatter))
        val byDate = rows.associateBy { it.date }
        return (0 until days).map { offset ->
            val key = start.plusDays(offset.toLong()).format(dateFormatter)
            val row = byDate[key]
            TrendDay(key, row?.wordsLearned ?: 0, row?.let { it.checkedIn || it.hasStudyActivity } ?: false)
        }
    }

    suspend fun getWeeklyTrend(): List<Pair<String, Int>> {
        val result = mutableListOf<Pair<String, Int>>()
        // Oldest first, one DAO query per day, from six days ago through today.
        for (i in 6 downTo 0) {
            val date = LocalDate.now().minusDays(i.toLong())
            val key = date.format(dateFormatter)
            val stats = db.statsDao().getDailyStats(key)
            result.add(key to (stats?.wordsLearned ?: 0))
        }
        return result
    }
}
