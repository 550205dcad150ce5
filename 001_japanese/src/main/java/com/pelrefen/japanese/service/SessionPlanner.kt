/*
 * Turns a preset, due counts and daily targets into a SessionPlan of card counts and estimated
 * minutes, then turns that plan into an ordered PlannedItem queue by asking the word, intervention
 * and grammar sources for ids. plan sizes the slices in a fixed order: preset caps, recovery,
 * fatigue, remaining new words, interventions displacing new words, then grammar. applyDailyBudget
 * may then trim the result against promisedMinutes. buildPlannedItems re-reads the recovery and
 * triage keys from the key-value store, so the store affects both steps. The stash fields hold one
 * built queue or grammar-id list in memory, keyed by its word-id list, until a matching take call
 * consumes it.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.dao.ErrorInterventionDao
import com.pelrefen.japanese.data.repository.GrammarRepository
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.platform.KeyValueStore
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Plans a study session: how many reviews, new words, error-intervention cards
 * and grammar cards fit the chosen [SessionPlanPreset], and builds the ordered
 * queues of [PlannedItem]s for it.
 *
 * The policy:
 *  - each preset has different review/new caps;
 *  - a large review backlog shrinks the *new* slice;
 *  - the daily new-word target is **soft** (can be exceeded voluntarily);
 *  - recovery mode and a tired fatigue verdict reduce the new slice.
 *
 * A small, capped number of due [PlannedItem.Intervention] cards is interleaved
 * into the plan, and the time estimate charges them.
 */
object SessionPlanner {

    /**
     * Per-card costs in seconds; plan, applyDailyBudget, steadyStateForecast and promisedMinutes
     * all price cards with them, so changing one shifts every estimate and the intervention
     * displacement in plan.
     */
    private const val REVIEW_SECONDS = 20.0
    private const val NEW_WORD_SECONDS = 45.0
    /**
     * Reviews a day per new word a day in the steady-state forecast: 10 new a day gives 90
     * reviews.
     */
    const val STEADY_STATE_REVIEW_MULTIPLIER = 9
    const val INTERVENTION_SECONDS = 20.0
    /**
     * Share of the base word time that intervention cards may fill in plan.
     */
    const val INTERVENTION_BUDGET_MAX = 0.15
    const val INTERVENTION_BUDGET_MIN = 0.1
    /**
     * Review cap for RECOMMENDED and AMBITIOUS, and the minimum due window fetched in
     * buildPlannedItems.
     */
    private const val MAX_REVIEWS_PER_SESSION = 40
    const val GRAMMAR_SECONDS = 35.0
    const val MAX_GRAMMAR_PER_SESSION = 12
    /**
     * Applied to new words and new grammar under a Tired verdict, rounding down: 5 becomes 2.
     */
    const val FATIGUE_NEW_WORD_FACTOR = 0.5
    /**
     * Chosen when newAvailable is zero or less, except for TIRED, during recovery, or when the
     * fatigue note already took the slot.
     */
    const val SOURCE_EXHAUSTED_NOTE = "\u8fd9\u4e00\u7ea7\u7684\u8bcd\u5df2\u7ecf\u5168\u90e8\u5b66\u8fc7\u4e86\u3002\u60f3\u5b66\u65b0\u8bcd\uff0c\u70b9\u4e0a\u9762\u7684\u300c\u5207\u6362\u300d\u6362\u4e00\u4e2a\u7b49\u7ea7"
    /**
     * The preset and the day it was chosen; currentPreset honours the preset only on that same
     * day.
     */
    private const val KEY_PRESET = "session_plan_preset"
    private const val KEY_PRESET_DATE = "session_plan_preset_date"
    // Recovery-mode keys.
    const val KEY_RECOVERY_UNTIL = "recovery_mode_until"
    const val KEY_RECOVERY_QUOTA = "recovery_daily_quota"
    /**
     * Read with a default of true, so recovery pauses new words unless the flag is stored as
     * false.
     */
    const val KEY_RECOVERY_PAUSE_NEW = "recovery_pause_new"
    /**
     * Comma-separated word ids; entries that do not parse as Long are dropped when read.
     */
    const val KEY_TRIAGE_PRIORITY_IDS = "triage_priority_ids"
    const val BUDGET_TOLERANCE = 0.15

    /** Steady-state estimate: daily reviews and minutes for [newPerDay] new words a day. */
    fun steadyStateForecast(newPerDay: Int): Pair<Int, Int> {
        // Negative input gives zero reviews. With 10 a day: 90 reviews, 10*45 + 90*20 = 2250 s,
        // rounded to 38 minutes.
        val reviews = max(0, newPerDay) * STEADY_STATE_REVIEW_MULTIPLIER
        val seconds = newPerDay * NEW_WORD_SECONDS + reviews * REVIEW_SECONDS
        // At least one minute is reported, even for zero new words.
        return reviews to max(1, Math.round(seconds / 60).toInt())
    }

    /**
     * Plan a session. [dueInterventions] is the count of due error-intervention
     * cards. [grammarDue]/[grammarTarget]/[grammarLearnedToday] size the grammar
     * part of the session.
     *
     * [prefs] (optional) carries the recovery-mode keys. [newAvailable] caps the
     * new slice to the new cards left at the current level; when none are left
     * the plan carries [SOURCE_EXHAUSTED_NOTE]. [grammarNewAvailable] caps the
     * new grammar slice the same way.
     */
    fun plan(
        preset: SessionPlanPreset,
        dueCount: Int,
        dailyTarget: Int,
        learnedToday: Int,
        dueInterventions: Int = 0,
        grammarDue: Int = 0,
        grammarTarget: Int = 0,
        grammarLearnedToday: Int = 0,
        fatigue: FatigueDetector.Verdict? = null,
        prefs: KeyValueStore? = null,
        newAvailable: Int = Int.MAX_VALUE,
        grammarNewAvailable: Int = Int.MAX_VALUE,
    ): SessionPlan {
        // New words still owed against the soft daily target, never negative.
        val remainingNew = max(0, dailyTarget - learnedToday)
        var review: Int
        var newCount: Int
        when (preset) {
            SessionPlanPreset.RECOMMENDED -> {
                review = min(dueCount, MAX_REVIEWS_PER_SESSION)
                // A review backlog shrinks the new slice so the user catches up first.
                val backlogFactor = if (dueCount > 60) 0.25 else if (dueCount > 30) 0.5 else 1.0
                // Rounds up: 45 due and 10 owed gives ceil(5.0) = 5 new; 70 due gives ceil(2.5) =
                // 3.
                newCount = ceil(remainingNew * backlogFactor).toInt()
            }
            SessionPlanPreset.TIRED -> {
                review = min(dueCount, 15)
                newCount = 0
            }
            SessionPlanPreset.AMBITIOUS -> {
                review = min(dueCount, MAX_REVIEWS_PER_SESSION)
                // May go past the target: target 10, learned 4 gives max(6, 15 - 4) = 11 new;
                // learned 20 gives max(0, -5), clamped to 0 below.
                newCount = max(remainingNew, (dailyTarget * 1.5).roundToInt() - learnedToday)
            }
            SessionPlanPreset.FIVE_MINUTES -> {
                review = min(dueCount, 10)
                // Only a near-empty review pile, under 5 due, leaves room for up to 3 new words.
                newCount = if (dueCount < 5) min(remainingNew, 3) else 0
            }
        }
        // Clamps the AMBITIOUS case, where learnedToday can exceed 1.5 times the target.
        newCount = max(0, newCount)

        // No store or no stored date means not recovering.
        val recovering = prefs?.getString(KEY_RECOVERY_UNTIL, null)
            ?.let { it >= LocalDate.now().toString() } ?: false
        if (prefs != null && recovering) {
            if (prefs.getBoolean(KEY_RECOVERY_PAUSE_NEW, true)) {
                newCount = 0
            }
            // A quota of 0 or less leaves the review count uncapped.
            val quota = prefs.getInt(KEY_RECOVERY_QUOTA, 0)
            if (quota > 0) {
                review = min(review, quota)
            }
        }

        val tired = fatigue is FatigueDetector.Verdict.Tired
        if (tired) {
            // Runs after recovery, so it only shrinks what is left: 7 new becomes 3.
            newCount = floor(newCount * FATIGUE_NEW_WORD_FACTOR).toInt()
        }
        // Decided before the cap; the cap treats a negative newAvailable as zero.
        val sourceExhausted = newAvailable <= 0
        newCount = min(newCount, max(0, newAvailable))

        // Only one note is kept: the fatigue note first, then the source-exhausted note, then the
        // backlog notes, then the target-met note; each later check runs only while note is still
        // null.
        var note: String? = if (tired) {
            "\u4eca\u5929\u72b6\u6001\u4f3c\u4e4e\u4e0d\u592a\u597d\u3002\u6211\u4eec\u5148\u628a\u6700\u91cd\u8981\u7684\u51e0\u4e2a\u590d\u4e60\u5b8c\uff0c\u65b0\u8bcd\u4eca\u5929\u5c11\u4e00\u70b9\u3002"
        } else null
        if (note == null && sourceExhausted && preset != SessionPlanPreset.TIRED && !recovering) {
            note = SOURCE_EXHAUSTED_NOTE
        }
        // Backlog notes need new words still owed; over 60 due picks the first text, 31 to 60 the
        // second.
        if (note == null && preset == SessionPlanPreset.RECOMMENDED && dueCount > 30 && remainingNew > 0) {
            note = if (dueCount > 60) {
                "\u4eca\u5929\u5148\u7a33\u4f4f\u57fa\u7840\uff0c\u518d\u5411\u524d\u63a8\u8fdb"
            } else {
                "\u4eca\u5929\u590d\u4e60\u5360\u5927\u5934\uff0c\u65b0\u8bcd\u5148\u4e0a\u4e00\u5c0f\u90e8\u5206"
            }
        }
        // Here remainingNew is 0, so the backlog check above cannot have taken the slot; recovery
        // suppresses this note.
        if (note == null && preset == SessionPlanPreset.RECOMMENDED && !recovering && dailyTarget > 0 &&
            learnedToday >= dailyTarget
        ) {
            note = "\u4eca\u5929\u7684 $dailyTarget \u4e2a\u65b0\u8bcd\u76ee\u6807\u5df2\u7ecf\u5b8c\u6210\u3002\u8fd8\u60f3\u5b66\u7684\u8bdd\uff0c\u76f4\u63a5\u5f00\u4e00\u7ec4\u5c31\u884c\uff0c\u4e0d\u53d7\u76ee\u6807\u9650\u5236"
        }

        // Interventions get a capped share of the word time; each one displaces new words.
        val baseSeconds = review * REVIEW_SECONDS + newCount * NEW_WORD_SECONDS
        var interventions = 0
        // With no word time, no interventions are planned even when some are due.
        if (dueInterventions > 0 && baseSeconds > 0.0) {
            // Cap is 15% of word time in 20-second cards: 10 reviews and 4 new give 380 s,
            // 380*0.15/20 = 2.85, truncated to 2.
            val cap = (baseSeconds * INTERVENTION_BUDGET_MAX / INTERVENTION_SECONDS).toInt()
            // At least one intervention is allowed whenever any are due, even if the cap truncates
            // to 0.
            interventions = min(dueInterventions, max(1, cap))
            // Each started 45 seconds of intervention time removes one new word: 2 interventions
            // are 40 s, ceil(0.89) = 1 new word dropped.
            val displacedNew = ceil(interventions * INTERVENTION_SECONDS / NEW_WORD_SECONDS).toInt()
            newCount = max(0, newCount - displacedNew)
        }

        var grammarReview = 0
        var grammarNew = 0
        // Grammar counts stay 0 unless grammar is due or a grammar target exists.
        if (grammarDue > 0 || grammarTarget > 0) {
            val remainingGrammar = max(0, grammarTarget - grammarLearnedToday)
            when (preset) {
                SessionPlanPreset.RECOMMENDED -> {
                    grammarReview = min(grammarDue, MAX_GRAMMAR_PER_SESSION)
                    grammarNew = remainingGrammar
                }
                SessionPlanPreset.TIRED -> {
                    grammarReview = min(grammarDue, 3)
                    grammarNew = 0
                }
                SessionPlanPreset.AMBITIOUS -> {
                    grammarReview = min(grammarDue, MAX_GRAMMAR_PER_SESSION)
                    // Same rule as the AMBITIOUS word slice, clamped to zero below.
                    grammarNew = max(remainingGrammar, (grammarTarget * 1.5).roundToInt() - grammarLearnedToday)
                }
                SessionPlanPreset.FIVE_MINUTES -> {
                    grammarReview = min(grammarDue, 2)
                    grammarNew = 0
                }
            }
            // Recovery always zeroes new grammar; for words KEY_RECOVERY_PAUSE_NEW decides.
            if (recovering) {
                grammarNew = 0
            }
            if (tired) {
                grammarNew = floor(grammarNew * FATIGUE_NEW_WORD_FACTOR).toInt()
            }
            grammarNew = min(max(0, grammarNew), max(0, grammarNewAvailable))
            // Reviews plus new grammar stay within MAX_GRAMMAR_PER_SESSION and only new grammar is
            // cut: 10 due and 5 new gives over = 3, leaving 2 new.
            val over = grammarReview + grammarNew - MAX_GRAMMAR_PER_SESSION
            if (over > 0) {
                grammarNew = max(0, grammarNew - over)
            }
        }

        // Rounds up to whole minutes, at least 1 when anything is planned and 0 for an empty plan.
        val seconds = review * REVIEW_SECONDS + newCount * NEW_WORD_SECONDS +
            interventions * INTERVENTION_SECONDS + (grammarReview + grammarNew) * GRAMMAR_SECONDS
        return SessionPlan(
            preset,
            review,
            newCount,
            interventions,
            if (seconds <= 0.0) 0 else max(1, ceil(seconds / 60).toInt()),
            interventions,
            note,
            grammarReview,
            grammarNew,
        )
    }

    /** Minutes the app promises for a given daily target. */
    fun promisedMinutes(dailyTarget: Int, grammarTarget: Int = 0): Int {
        // Only the forecast's review count is used; its minute figure is recomputed here with
        // grammar added.
        val reviews = steadyStateForecast(dailyTarget).component1()
        // Each unit of grammar target is charged four grammar cards: a target of 2 adds 2*4*35 =
        // 280 s.
        val seconds = dailyTarget * NEW_WORD_SECONDS + reviews * REVIEW_SECONDS + grammarTarget * 4 * GRAMMAR_SECONDS
        return max(1, Math.round(seconds / 60).toInt())
    }

    /**
     * Trims [plan] until it fits [promisedMinutes] plus [BUDGET_TOLERANCE]:
     * new words go first, then new grammar, then grammar reviews, then reviews.
     * Intervention cards are never trimmed.
     */
    fun applyDailyBudget(plan: SessionPlan, promisedMinutes: Int): SessionPlan {
        // A non-positive promise returns the plan unchanged.
        if (promisedMinutes <= 0) return plan
        // Allows 15% over the promise: 20 minutes gives a 1380-second ceiling.
        val ceiling = promisedMinutes * 1.15 * 60

        fun seconds(r: Int, n: Int, i: Int, gr: Int, gn: Int): Double =
            r * REVIEW_SECONDS + n * NEW_WORD_SECONDS + i * INTERVENTION_SECONDS + (gr + gn) * GRAMMAR_SECONDS

        var review = plan.reviewCount
        var newCount = plan.newCount
        val interventions = plan.interventionCount
        var gReview = plan.grammarReviewCount
        var gNew = plan.grammarNewCount
        // Removes one card per pass in priority order until the total fits; interventions are
        // kept, so if they alone exceed the ceiling, every other count reaches 0 and the loop
        // breaks.
        while (seconds(review, newCount, interventions, gReview, gNew) > ceiling) {
            when {
                newCount > 0 -> newCount--
                gNew > 0 -> gNew--
                gReview > 0 -> gReview--
                review > 0 -> review--
                else -> break
            }
        }
        // Minutes are recomputed the same way as in plan; the intervention count stays as planned.
        val total = seconds(review, newCount, interventions, gReview, gNew)
        return plan.copy(
            reviewCount = review,
            newCount = newCount,
            estimatedMinutes = if (total <= 0.0) 0 else max(1, ceil(total / 60).toInt()),
            grammarReviewCount = gReview,
            grammarNewCount = gNew,
        )
    }

    fun currentPreset(prefs: KeyValueStore): SessionPlanPreset {
        // A preset saved on an earlier day, or none at all, falls back to RECOMMENDED.
        if (prefs.getString(KEY_PRESET_DATE, null) != LocalDate.now().toString()) {
            return SessionPlanPreset.RECOMMENDED
        }
        return SessionPlanPreset.fromRaw(prefs.getString(KEY_PRESET, null))
    }

    fun setPreset(prefs: KeyValueStore, preset: SessionPlanPreset) {
        // Both keys go in one edit, so the preset and its date are written together.
        prefs.edit()
            .putString(KEY_PRESET, preset.rawValue)
            .putString(KEY_PRESET_DATE, LocalDate.now().toString())
            .apply()
    }

    /**
     * Build the ordered word-id queue (reviews then new). New words already in
     * the review slice are skipped.
     */
    suspend fun buildQueue(plan: SessionPlan, level: String, repo: WordRepository): List<Long> {
        // Reviews go in first so the new-word lookup receives them.
        val queue = mutableListOf<Long>()
        if (plan.reviewCount > 0) {
            queue.addAll(repo.getReviewWordIds(plan.reviewCount, level))
        }
        if (plan.newCount > 0) {
            // Any id getStudyWords returns that is already queued is dropped, so the new part can
            // come out shorter than newCount.
            queue.addAll(
                repo.getStudyWords(level, queue, plan.newCount).map { it.id }
                    .filterNot { it in queue },
            )
        }
        return queue
    }

    /**
     * Build the full ordered queue as unified [PlannedItem]s: due word reviews,
     * the interleaved intervention cards, the new words and, when [grammarRepo]
     * is given and the plan has grammar, the grammar cards at the end.
     *
     * Re-raised triage items ([KEY_TRIAGE_PRIORITY_IDS]) float to the front of
     * the review batch in their stored order.
     *
     * Recovery mode caps the reviews at the recovery quota and may pause new
     * words; reviews are picked from a due window of at least
     * [MAX_REVIEWS_PER_SESSION] ids.
     */
    suspend fun buildPlannedItems(
        plan: SessionPlan,
        level: String,
        repo: WordRepository,
        interventionStore: ErrorInterventionStore? = null,
        prefs: KeyValueStore? = null,
        grammarRepo: GrammarRepository? = null,
    ): List<PlannedItem> {
        // Recovery is applied again from prefs, so a plan built without prefs is still capped when
        // items are built with them.
        var reviewCount = plan.reviewCount
        var newCount = plan.newCount
        val today = LocalDate.now().toString()
        val recovering = prefs?.getString(KEY_RECOVERY_UNTIL, null)?.let { it >= today } ?: false
        if (recovering && prefs != null) {
            val quota = prefs.getInt(KEY_RECOVERY_QUOTA, 0)
            if (quota > 0) {
                reviewCount = min(reviewCount, quota)
            }
            if (prefs.getBoolean(KEY_RECOVERY_PAUSE_NEW, true)) {
                newCount = 0
            }
        }

        val reviews = mutableListOf<Long>()
        if (reviewCount > 0) {
            // Fetches at least 40 due ids even for a small review count, so triage ids further
            // down the due list can still be found and moved forward.
            val due = repo.getReviewWordIds(max(reviewCount, MAX_REVIEWS_PER_SESSION), level)
            val priority = prefs?.getString(KEY_TRIAGE_PRIORITY_IDS, null)
                ?.split(",")
                ?.mapNotNull { it.trim().toLongOrNull() }
                ?: emptyList()
            // Triage ids only reorder due ids; one outside the due window is ignored. Due
            // [5,6,7,8] with priority [8,6] gives [8,6,5,7].
            val ordered = due.filter { it in priority }.sortedBy { priority.indexOf(it) } +
                due.filter { it !in priority }
            reviews.addAll(ordered.take(reviewCount))
        }
        val interventions = if (plan.interventionCount <= 0 || interventionStore == null) {
            emptyList()
        } else {
            // Only what dueToday returns is placed, which may be fewer than planned.
            interventionStore.dueToday(plan.interventionCount).map { PlannedItem.Intervention(it) }
        }
        val fresh = if (newCount <= 0) {
            emptyList()
        } else {
            // Same duplicate filtering as buildQueue, against the review ids actually chosen.
            repo.getStudyWords(level, reviews, newCount).map { it.id }
                .filterNot { it in reviews }
        }

        val items = mutableListOf<PlannedItem>()
        items += reviews.map { PlannedItem.Review(it) }
        // Interventions go after the reviews and before the new words.
        if (fresh.isNotEmpty()) {
            items += interventions
            items += fresh.map { PlannedItem.New(it) }
        } else if (reviews.isNotEmpty()) {
            // No new part: interleave interventions halfway into the reviews.
            val insertAt = reviews.size / 2
            items.addAll(insertAt, interventions)
        }
        // Grammar cards are appended last, and only when the plan has grammar and a repository is
        // given.
        if (plan.grammarTotal <= 0 || grammarRepo == null) return items
        items.addAll(grammarItems(plan, grammarRepo, grammarStartLevel(level)))
        return items
    }

    /**
     * Build up to [plan].grammarReviewCount due grammar cards and
     * [plan].grammarNewCount new grammar cards as unified [PlannedItem.Grammar]s.
     * No repository call is made for a count of 0. [startLevel] is passed on to
     * the new-grammar lookup.
     */
    suspend fun grammarItems(
        plan: SessionPlan,
        repo: GrammarRepository,
        startLevel: Int? = null,
    ): List<PlannedItem> = try {
        // Due grammar comes before new grammar, each limited by the plan's counts.
        buildList {
            if (plan.grammarReviewCount > 0) {
                addAll(repo.dueGrammarIds(limit = plan.grammarReviewCount).map { PlannedItem.Grammar(it, isNew = false) })
            }
            if (plan.grammarNewCount > 0) {
                addAll(repo.newGrammarIds(startLevel = startLevel, limit = plan.grammarNewCount).map { PlannedItem.Grammar(it, isNew = true) })
            }
        }
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        // Any failure falls back to no grammar items; the word part still works.
        emptyList()
    }

    /** Parse the studied JLPT level ("N5".."N1") into its number; null if blank, 1 if unparseable. */
    fun grammarStartLevel(level: String): Int? {
        // Blank yields null, so the new-grammar lookup receives no start level.
        if (level.isBlank()) return null
        val n = level.filter { it.isDigit() }.toIntOrNull()
        // Only digits are kept: "N3" gives 3, while "N0", "N12" or no digits give 1.
        return if (n == null || n !in 1..5) 1 else n
    }

    /** Plans with the fatigue verdict and the due intervention count read from the engine. */
    suspend fun planWithEngine(
        preset: SessionPlanPreset,
        dueCount: Int,
        dailyTarget: Int,
        learnedToday: Int,
        interventionStore: ErrorInterventionStore,
        dao: ErrorInterventionDao,
        grammarDue: Int = 0,
        grammarTarget: Int = 0,
        grammarLearnedToday: Int = 0,
    ): SessionPlan {
        // Only the fatigue verdict and the due intervention count come from the engine; the other
        // plan inputs not passed here keep their defaults.
        val engine = FatigueDetector.assess(dao)
        return plan(
            preset = preset,
            dueCount = dueCount,
            dailyTarget = dailyTarget,
            learnedToday = learnedToday,
            dueInterventions = interventionStore.dueCount(),
            grammarDue = grammarDue,
            grammarTarget = grammarTarget,
            grammarLearnedToday = grammarLearnedToday,
            fatigue = engine,
        )
    }

    /**
     * A built queue held in process until it is taken. The word-id list doubles
     * as a match key so a mismatched stash is never picked up.
     */
    private data class PlannedStash(val wordIds: List<Long>, val items: List<PlannedItem>)

    @Volatile private var stashed: PlannedStash? = null

    fun stashPlannedItems(wordIds: List<Long>, items: List<PlannedItem>) {
        // An empty word-id list clears the slot instead of stashing.
        stashed = if (wordIds.isEmpty()) null else PlannedStash(wordIds, items)
    }

    /**
     * Retrieve (and consume) a stash previously placed for this exact word-id list.
     */
    fun takePlannedItems(wordIds: List<Long>): List<PlannedItem>? {
        val s = stashed ?: return null
        // A mismatch leaves the stash in place for a matching caller.
        if (s.wordIds != wordIds) return null
        // Cleared before returning, so one stash is handed out at most once per put.
        stashed = null
        return s.items
    }

    /**
     * Pairs the grammar card ids of a session with its word queue. Stashed only
     * when grammar ids exist.
     */
    private data class GrammarStash(val wordIds: List<Long>, val grammarIds: List<Long>)

    @Volatile private var stashedGrammar: GrammarStash? = null

    fun stashGrammarIds(wordIds: List<Long>, grammarIds: List<Long>) {
        // Empty grammar ids clear the slot; an empty word-id list is still stored as the key.
        stashedGrammar = if (grammarIds.isEmpty()) null else GrammarStash(wordIds, grammarIds)
    }

    /** Retrieve (and consume) the grammar ids paired with [wordIds], or empty. */
    fun takeGrammarIds(wordIds: List<Long>): List<Long> {
        val s = stashedGrammar ?: return emptyList()
        // A mismatch returns empty and keeps the stash for the matching word list.
        if (s.wordIds != wordIds) return emptyList()
        stashedGrammar = null
        return s.grammarIds
    }

    /**
     * The word-id slice of an ordered item list; intervention items are left out.
     */
    fun wordIdsOf(items: List<PlannedItem>): List<Long> =
        items.mapNotNull { if (it is PlannedItem.Intervention) null else it.wordId }

    /**
     * The grammar-id slice of an ordered item list.
     */
    fun grammarIdsOf(items: List<PlannedItem>): List<Long> = items.mapNotNull { it.grammarId }
}
