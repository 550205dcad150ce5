/*
 * Runs spaced-repetition review for grammar points: it lists due and not-yet-started points,
 * builds a cloze card with multiple-choice options for one point, and records the learner's
 * rating. A card is built by turning the point's examples into cloze items and picking one by the
 * stored example cursor. Distractors come from the point's confusion rows, or else from same-level
 * points. Rating a point reschedules it with FSRS, saves the progress row, and appends a
 * review-log entry that holds the state before and after. Because every rating advances the
 * cursor, calling buildCard after rate shows a different sentence.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.dao.GrammarDao
import com.pelrefen.japanese.data.db.dao.NamedPoint
import com.pelrefen.japanese.data.db.dao.ReviewLogDao
import com.pelrefen.japanese.data.db.entity.GrammarPointEntity
import com.pelrefen.japanese.data.db.entity.GuestGrammarProgress
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.db.entity.ReviewLogEntry
import com.pelrefen.japanese.data.exam.GrammarAnswerEvaluation
import com.pelrefen.japanese.data.exam.GrammarCard
import com.pelrefen.japanese.data.exam.GrammarCardExample
import com.pelrefen.japanese.data.exam.GrammarChoice
import com.pelrefen.japanese.data.exam.GrammarRating
import com.pelrefen.japanese.data.exam.GrammarSrsProgress
import com.pelrefen.japanese.domain.algorithm.FSRSCard
import com.pelrefen.japanese.domain.algorithm.FSRSGrade
import com.pelrefen.japanese.domain.algorithm.FSRSScheduler
import com.pelrefen.japanese.domain.algorithm.GrammarCloze
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewSurface
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random

/**
 * Grammar-point SRS engine for the grammar-cloze mode.
 *
 * Uses the FSRS-5 scheduler over a grammar point's one affordance - recognition. The `kind`/`surface`
 * in the [ReviewLogEntry] are `recognition`/`app`; the memory-unit kind is `grammar`.
 *
 * The cloze sentence differs per round: it comes from the point's example pool, selected by the
 * persisted [GuestGrammarProgress.exampleCursor], which every rating advances. The log's `userAnswer`
 * carries the picked choice id, its correct answer the point's id unless an evaluation supplies one.
 */
class GrammarRepository(private val db: AppDatabase) {

    private val dao: GrammarDao = db.grammarDao()
    private val logDao: ReviewLogDao = db.reviewLogDao()

    /**
     * Every timestamp this class writes or parses uses this one format, so the due cutoffs and the
     * stored nextReviewAt and lastReviewedAt strings share the same layout.
     */
    private val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    /** Ids now-due, most-overdue first - the head of a mixed practice queue; [limit]-bounded. */
    suspend fun dueGrammarIds(level: Int? = null, at: LocalDateTime = LocalDateTime.now(), limit: Int): List<Long> {
        // The cutoff goes to the DAO as text in the same format that rate uses to write
        // nextReviewAt.
        val cutoff = at.format(dateTimeFormatter)
        return dao.dueIds(cutoff, level, limit)
    }

    /**
     * Ids of learning points the learner has not started yet, in lesson order, up to [limit].
     *
     * With [startLevel] set the candidates start from that level; [level] keeps the pull within
     * one JLPT level.
     *
     * At most one point per explanation cluster is taken, and clusters already learned since the
     * start of [at]'s day are skipped.
     */
    suspend fun newGrammarIds(
        level: Int? = null,
        startLevel: Int? = null,
        limit: Int,
        at: LocalDateTime = LocalDateTime.now(),
    ): List<Long> {
        // A zero or negative limit returns early, before any lesson query runs.
        if (limit <= 0) return emptyList()
        val lessonDao = db.grammarLessonDao()
        // startLevel picks a different candidate query; level is passed to both queries unchanged.
        val sequenced = if (startLevel != null) {
            lessonDao.newCandidatesFrom(startLevel, level)
        } else {
            lessonDao.newCandidates(level)
        }
        // The window starts at midnight of at's date, so a review at 14:30 counts clusters learned
        // since 00:00 that day.
        val learnedClusters = lessonDao.clustersLearnedSince(at.toLocalDate().atStartOfDay().format(dateTimeFormatter))
        // A cluster learned today, or one already taken this round, is skipped entirely.
        val restedClusters = learnedClusters.toSet()
        val introducedClusters = HashSet<Long>()
        return sequenced
            .filter {
                // Points with no cluster always pass. Rested clusters are checked first, and
                // HashSet.add is false for a repeat, so only the first point of each cluster
                // survives. For example, clusters [5, 5, null, 7] with 7 rested keep the first 5
                // and the null.
                it.clusterId == null || (it.clusterId !in restedClusters &&
                    introducedClusters.add(it.clusterId))
            }
            .take(limit)
            .map { it.id }
    }

    /** How many new learning points [newGrammarIds] currently yields, up to [limit]. */
    suspend fun newGrammarAvailable(startLevel: Int?, limit: Int, at: LocalDateTime = LocalDateTime.now()): Int =
        newGrammarIds(startLevel = startLevel, limit = limit, at = at).size

    /** The grammar-point rows for [ids], order preserved. A missing id is skipped, never an error. */
    suspend fun points(ids: List<Long>): List<GrammarPointEntity> =
        ids.mapNotNull { dao.point(it) }

    /**
     * Uses the same cutoff rule as dueGrammarIds, but counts every due point with no limit.
     */
    suspend fun dueCount(level: Int? = null, at: LocalDateTime = LocalDateTime.now()): Int {
        val cutoff = at.format(dateTimeFormatter)
        return dao.dueCount(cutoff, level)
    }

    /** Build the next grammar-cloze round for [grammarId], or null when the point has no usable card. */
    suspend fun buildCard(grammarId: Long, random: Random = Random.Default): GrammarCard? {
        // An unknown grammarId yields no card rather than an error.
        val point = dao.point(grammarId) ?: return null
        val examples = dao.examples(grammarId)
        val items = GrammarCloze.iterCloze(
            examples.map { GrammarCloze.ExampleInput(it.sentenceJa, it.sentenceCn, it.highlightStart, it.highlightEnd) },
        )
        // With MIN_EXAMPLES at 1, this rejects only a point whose examples produce no cloze items.
        if (items.size < MIN_EXAMPLES) return null
        val progress = dao.progress(grammarId)
        // A point with no progress row starts at cursor 0, and selectForRound can still decline
        // the pool.
        val selected = GrammarCloze.selectForRound(items, progress?.exampleCursor ?: 0) ?: return null

        // Two-tier distractor pool: the point's confusion rows first, else same-level points
        // deduplicated by normalized name. If neither yields enough distractors, emit no choices.
        val selectedSentence = selected.sentence
        val correctName = point.nameJa
        // First tier: only the point's own confusion rows, excluding the correct name.
        var picked = GrammarCloze.pickDistractors(
            selectedSentence, correctName, dao.confusionPool(grammarId).toCandidates(), random = random,
        )
        // The fallback replaces the first-tier pick entirely; the two tiers are never merged.
        if (!GrammarCloze.hasEnoughDistractors(picked)) {
            picked = GrammarCloze.pickDistractors(
                selectedSentence, correctName, dao.levelPool(point.jlptLevel, grammarId).dedupByNormalizedName(), random = random,
            )
        }
        // The correct point joins the distractors and the whole list is shuffled with the caller's
        // random, so a seeded Random gives a repeatable order.
        val choices = if (GrammarCloze.hasEnoughDistractors(picked)) {
            (listOf(GrammarChoice(point.id.toInt(), point.nameJa)) +
                picked.map { GrammarChoice(it.id, it.name) }).shuffled(random)
        } else {
            null
        }

        // Arguments are positional. A null grammarCode becomes an empty string, and a jlptLevel of
        // 3 becomes the label "N3".
        return GrammarCard(
            point.id.toInt(),
            point.grammarCode ?: "",
            correctName,
            point.nameCn,
            "N${point.jlptLevel}",
            point.shortExplanation,
            selected.question,
            selected.answer,
            selectedSentence,
            selected.translation,
            choices,
            progressPayload(progress),
            // Up to two examples other than the one being tested, for the finished card's
            // reference. A single-example pool yields none.
            items
                .filter { other -> other.sentence != selected.sentence }
                .take(2)
                .map { other -> GrammarCardExample(other.sentence, other.translation) },
            items.size,
        )
    }

    /**
     * Ids are narrowed from Long to Int to match the candidate and choice types.
     */
    private fun List<NamedPoint>.toCandidates(): List<GrammarCloze.Candidate> =
        map { GrammarCloze.Candidate(it.id.toInt(), it.name) }

    /** Candidates with distinct, non-empty normalized names; the first row of each name wins. */
    private fun List<NamedPoint>.dedupByNormalizedName(): List<GrammarCloze.Candidate> {
        // The normalized name is the dedup key, but the candidate keeps the row's original name.
        val seen = HashSet<String>()
        val out = ArrayList<GrammarCloze.Candidate>(size)
        for (r in this) {
            val key = GrammarCloze.normalizeName(r.name)
            if (key.isNotEmpty() && seen.add(key)) {
                out.add(GrammarCloze.Candidate(r.id.toInt(), r.name))
            }
        }
        return out
    }

    private fun progressPayload(p: GuestGrammarProgress?): GrammarSrsProgress {
        // A row still marked "new" is treated like a missing row and reported as not started.
        if (p != null && p.status != "new") {
            return GrammarSrsProgress(p.status, false, p.nextReviewAt, p.repetitions)
        }
        return GrammarSrsProgress("not_started", true, null, 0)
    }

    /**
     * Apply a grammar review result: schedules the point with FSRS (creating its progress row on
     * first review), advances the example cursor and writes a review log.
     *
     * [usedHint] caps a [GrammarRating.KNOWN] rating at [HINT_CAPPED_RATING] - a hinted read is not
     * a trusted recall. [evaluation], when given, supplies the logged verdict and correct answer.
     */
    suspend fun rate(
        grammarId: Long,
        rating: GrammarRating,
        usedHint: Boolean = false,
        pickedChoiceId: Int? = null,
        sessionId: String? = null,
        latencyMs: Int? = null,
        at: LocalDateTime = LocalDateTime.now(),
        evaluation: GrammarAnswerEvaluation? = null,
    ): RateResult {
        val existing = dao.progress(grammarId)
        // This flag is fixed before the update, so the first rating of an unstarted point reports
        // isNewlyLearned as true.
        val isNewlyLearned = existing == null || existing.status == "new"
        val timestampText = at.format(dateTimeFormatter)
        // On first review, a fresh row is built with both timestamps set to this review. All other
        // fields take their defaults, and those defaults also seed the schedule below.
        val row = existing ?: GuestGrammarProgress(
            grammarId = grammarId, createdAt = timestampText, updatedAt = timestampText,
        )

        // Apply the hint cap BEFORE the schedule so progress and the log record the same effective
        // rating.
        val effectiveRating = if (usedHint && rating == GrammarRating.KNOWN) HINT_CAPPED_RATING else rating
        // For example, a hinted KNOWN becomes FUZZY, which maps to VAGUE. A hinted FORGOT or FUZZY
        // stays as it is.
        val ratingFinal = reviewRating(effectiveRating)
        // This snapshot is taken before scheduling, so the log can record the state as it was
        // before this review.
        val stateBefore = ReviewStateJson.of(
            row.stability, row.difficulty, row.easeFactor, row.intervalDays, row.repetitions, row.status,
            row.nextReviewAt, row.lastReviewedAt, SCHEDULER_VERSION, at, row.lapses, row.relearnSessions,
            row.exampleCursor,
        )
        // A lastReviewedAt that is missing or cannot be parsed becomes null, and the elapsed days
        // are then computed without it.
        val lastReviewedAt = row.lastReviewedAt?.let { runCatching { LocalDateTime.parse(it, dateTimeFormatter) }.getOrNull() }
        // Without stored FSRS state, seed the card from the legacy ease/interval fields.
        val card = row.stability?.let { stability ->
            row.difficulty?.let { difficulty ->
                FSRSCard(stability, difficulty)
            }
        } ?: FSRSScheduler.cardFromLegacy(row.easeFactor, row.intervalDays, row.repetitions)
        // The grammar-specific FSRS parameters are used. Status, ease, interval, repetitions and
        // the new card all come from this one result.
        val result = FSRSScheduler.schedule(
            FSRSGrade.from(ratingFinal),
            card,
            FSRSScheduler.elapsedDays(lastReviewedAt, at),
            row.repetitions,
            parameters = FSRSScheduler.grammarParameters,
        )
        // A new lapse is "forgot while in repetition" (reps>0); cards already relearning keep
        // their lapse count.
        val newLapses = if (ratingFinal == ReviewRating.AGAIN && row.repetitions > 0) {
            // For example, forgetting a card with 3 repetitions and 1 lapse raises its lapses to
            // 2.
            row.lapses + 1
        } else {
            row.lapses
        }
        // A passing review of a lapsed card that is back at zero repetitions counts as a relearn session.
        val newRelearnSessions = if (ratingFinal != ReviewRating.AGAIN && row.repetitions == 0 && row.lapses > 0) {
            row.relearnSessions + 1
        } else {
            row.relearnSessions
        }
        // The due time keeps the review's time of day: an interval of 4 from a 09:15 review falls
        // due at 09:15 four days later.
        val nextReviewAt = at.plusDays(result.intervalDays.toLong()).format(dateTimeFormatter)
        // The example cursor advances on every rating, including AGAIN, so the next round uses
        // another sentence.
        val updated = row.copy(
            status = result.status,
            easeFactor = result.easeFactor,
            intervalDays = result.intervalDays,
            repetitions = result.repetitions,
            stability = result.card.stability,
            difficulty = result.card.difficulty,
            lapses = newLapses,
            relearnSessions = newRelearnSessions,
            exampleCursor = row.exampleCursor + 1,
            lastReviewedAt = timestampText,
            nextReviewAt = nextReviewAt,
            updatedAt = timestampText,
        )
        // The progress row is saved before the log is written. The log's stateAfter is built from
        // this updated row, not from a re-read.
        dao.upsertProgress(updated)
        writeLog(updated, ratingFinal, usedHint, pickedChoiceId, evaluation, sessionId, latencyMs, at, stateBefore)
        return RateResult(
            status = updated.status,
            intervalDays = updated.intervalDays,
            nextReviewAt = nextReviewAt,
            isNewlyLearned = isNewlyLearned,
        )
    }

    /** Append one guest [ReviewLogEntry] for the grammar-rating event. */
    private suspend fun writeLog(
        row: GuestGrammarProgress,
        rating: ReviewRating,
        usedHint: Boolean,
        pickedChoiceId: Int?,
        evaluation: GrammarAnswerEvaluation?,
        sessionId: String?,
        latencyMs: Int?,
        at: LocalDateTime,
        stateBefore: String,
    ) {
        val grammarId = row.grammarId
        // Lazily create the point's grammar memory unit, then re-read its id.
        val unitId = logDao.unitId(grammarId, "recognition", "grammar") ?: run {
            val unit = MemoryUnit(
                UUID.randomUUID().toString(), "grammar", grammarId,
                createdAt = OffsetDateTime.now().toString(),
            )
            logDao.insertUnit(unit)
            logDao.unitId(grammarId, "recognition", "grammar") ?: unit.id
        }

        // Without an initialized container, the user id stays null and the device, platform and
        // client version fall back to "unknown", "desktop" and "0.0.0".
        val container = if (AppContainer.isInitialized) AppContainer.instance else null
        val logId = UUID.randomUUID().toString()
        // The question kind is "grammar_choice" only when a choice id was picked. The verdict
        // comes from the evaluation when one is given, otherwise from the rating.
        val entry = ReviewLogEntry(
            logId,
            container?.authService?.currentUserId,
            container?.authService?.deviceIdentifier ?: "unknown",
            container?.context?.platformName ?: "desktop",
            nextSeq(container),
            unitId,
            "grammar",
            grammarId,
            "recognition",
            sessionId,
            at.atZone(ZoneId.systemDefault()).toOffsetDateTime().toString(),
            questionType = if (pickedChoiceId == null) "grammar_cloze" else "grammar_choice",
            promptRef = null,
            userAnswer = pickedChoiceId?.toString(),
            correctAnswer = evaluation?.correctAnswer ?: grammarId.toString(),
            verdict = evaluation?.let { if (it.isCorrect) "correct" else "wrong" } ?: verdict(rating),
            rawRating = rating.quality,
            normalizedRating = FSRSGrade.from(rating).value,
            surface = ReviewSurface.APP.rawValue,
            latencyMs = latencyMs,
            hintUsed = usedHint,
            stateBefore = stateBefore,
            stateAfter = ReviewStateJson.of(
                row.stability, row.difficulty, row.easeFactor, row.intervalDays, row.repetitions, row.status,
                row.nextReviewAt, row.lastReviewedAt, SCHEDULER_VERSION, at, row.lapses, row.relearnSessions,
                row.exampleCursor,
            ),
            appVersion = container?.context?.appVersionName ?: "0.0.0",
            schedulerVersion = SCHEDULER_VERSION,
            gradingVersion = "rating-v1",
        )
        // Only this insert follows the progress upsert, so if it fails the progress change stays
        // saved.
        logDao.insert(entry)
    }

    /**
     * Used only when no evaluation is given; FUZZY reaches here as VAGUE and logs "partial".
     */
    private fun verdict(rating: ReviewRating): String = when (rating) {
        ReviewRating.AGAIN -> "wrong"
        ReviewRating.VAGUE -> "partial"
        ReviewRating.FAMILIAR, ReviewRating.EASY -> "correct"
    }

    /**
     * The sequence number comes from the "settings" prefs; with no container, null prefs are
     * passed on.
     */
    private fun nextSeq(container: AppContainer?): Long =
        ReviewLogSequence.next(container?.context?.prefs("settings"))

    /**
     * Returned from rate with the values just saved, including the due time as formatted text.
     */
    data class RateResult(val status: String, val intervalDays: Int, val nextReviewAt: String, val isNewlyLearned: Boolean)

    companion object {
        // This version is written to both state snapshots and to the log entry itself.
        const val SCHEDULER_VERSION = "fsrs-5-grammar"

        /** Hinted recall is capped here - a hinted read is not a trusted "known". */
        val HINT_CAPPED_RATING = GrammarRating.FUZZY

        /** The review-log rating for a grammar rating. */
        fun reviewRating(rating: GrammarRating): ReviewRating = when (rating) {
            // A grammar rating never maps to EASY, so the log's EASY verdict branch is never
            // reached from rate.
            GrammarRating.FORGOT -> ReviewRating.AGAIN
            GrammarRating.FUZZY -> ReviewRating.VAGUE
            GrammarRating.KNOWN -> ReviewRating.FAMILIAR
        }

        /** The minimum usable cloze examples a point needs to build a card. */
        const val MIN_EXAMPLES = 1
    }
}
