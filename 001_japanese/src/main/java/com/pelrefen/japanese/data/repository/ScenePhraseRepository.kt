/*
 * Records ratings of scene phrases. For each rating, rate reads the phrase's progress row and runs
 * the FSRS scheduler on it. It then writes the updated row, finds or creates the memory unit and
 * appends a review log entry, all inside one writer-connection transaction, so the writes are
 * committed together or rolled back together. progress serves batch reads by splitting the ids
 * into chunks of 500 before querying.
 */
package com.pelrefen.japanese.data.repository

import androidx.room.Transactor
import androidx.room.useWriterConnection
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.GuestPhraseProgress
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.db.entity.ReviewLogEntry
import com.pelrefen.japanese.domain.algorithm.FSRSCard
import com.pelrefen.japanese.domain.algorithm.FSRSGrade
import com.pelrefen.japanese.domain.algorithm.FSRSScheduler
import com.pelrefen.japanese.domain.model.ScenePhraseRating
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID

/**
 * Scene-phrase (口語 / situational expressions) memory progress and review log.
 *
 * A rating is scheduled with [FSRSScheduler] and, in one immediate write
 * transaction, updates the phrase's progress row, ensures its production
 * memory unit (content type [TYPE], direction [DIMENSION]) and appends a
 * review log entry (learning module 'scene_phrase', review channel 'app').
 */
class ScenePhraseRepository(private val db: AppDatabase) {

    /**
     * Obtained once at construction; the review log DAO, by contrast, is fetched from db inside
     * each rate call.
     */
    private val dao = db.scenePhraseDao()

    /** Batch-fetch progress rows for the given phrase ids, keyed by phrase id. */
    suspend fun progress(ids: List<Long>): Map<Long, GuestPhraseProgress> =
        ids.chunked(500).flatMap { chunk -> dao.progress(chunk) }.associateBy { it.phraseId }

    /**
     * recorded is false only when the same-day duplicate guard returns early. isNewlyLearned is
     * true only when the stored status was "new" before this rating.
     */
    data class RateResult(
        val status: String,
        val intervalDays: Int,
        val nextReviewAt: String,
        val isNewlyLearned: Boolean,
        val recorded: Boolean,
    )

    /**
     * Every timestamp written comes from at. The IMMEDIATE transaction takes SQLite's write lock
     * at the start, so another writer cannot change the row between the progress read and the
     * upsert.
     */
    suspend fun rate(
        phraseId: Long,
        rating: ScenePhraseRating,
        sessionId: String? = null,
        latencyMs: Int? = null,
        at: LocalDateTime = LocalDateTime.now(),
    ): RateResult = db.useWriterConnection { connection ->
        connection.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
            // ISO local date-time with no zone. The next call reads it back with
            // LocalDateTime.parse, so this format must stay parseable that way.
            val nowIso = at.toString()
            // A phrase with no row starts from a fresh entity; every field other than the id and
            // timestamps takes the entity's defaults.
            val current = dao.progress(phraseId) ?: GuestPhraseProgress(
                phraseId = phraseId,
                createdAt = nowIso,
                updatedAt = nowIso,
            )

            // Same-day duplicate guard: a card that was already reviewed today
            // and is not yet due is left untouched and nothing is logged.
            val currentLastReviewedAt = current.lastReviewedAt?.let { LocalDateTime.parse(it) }
            // Example: a card is reviewed at 09:00 with a one-day interval and rated again at
            // 15:00 the same day. It is not due and the date matches, so the stored values come
            // back. Rows with status "new" and rows that isDue reports as due always go on to
            // scheduling.
            if (current.status != "new" && !current.isDue(at) && currentLastReviewedAt?.toLocalDate() == at.toLocalDate()) {
                // When no next review is stored, nowIso is reported in its place.
                return@withTransaction RateResult(current.status, current.intervalDays, current.nextReviewAt ?: nowIso, false, false)
            }

            val verdict = rating.verdict
            val reviewRating = rating.reviewRating
            // The scheduler gets a previous card only when both stability and difficulty are
            // stored; otherwise it receives null.
            val prev = if (current.stability != null && current.difficulty != null) {
                FSRSCard(stability = current.stability, difficulty = current.difficulty)
            } else null
            val res = FSRSScheduler.schedule(
                grade = FSRSGrade.from(reviewRating),
                card = prev,
                elapsedDays = FSRSScheduler.elapsedDays(currentLastReviewedAt, at),
                repetitions = current.repetitions,
            )

            // Lapses grow only for MISSED on a card with repetitions above zero. For example,
            // repetitions 3 and lapses 0 become lapses 1, while a first-ever MISSED leaves lapses
            // at 0. With an interval of 4, nextReviewAt is four days after at, at the same time of
            // day.
            val next = current.copy(
                status = res.status,
                easeFactor = res.easeFactor,
                intervalDays = res.intervalDays,
                repetitions = res.repetitions,
                stability = res.card.stability,
                difficulty = res.card.difficulty,
                lapses = current.lapses + if (rating == ScenePhraseRating.MISSED && current.repetitions > 0) 1 else 0,
                lastReviewedAt = nowIso,
                nextReviewAt = at.plusDays(res.intervalDays.toLong()).toString(),
                updatedAt = nowIso,
                syncedAt = null,
            )
            dao.upsert(next)

            val logDao = db.reviewLogDao()
            // Find-or-create the per-phrase production memory unit.
            val unitId = logDao.unitId(phraseId, DIMENSION, TYPE) ?: run {
                val fresh = MemoryUnit(
                    id = UUID.randomUUID().toString(),
                    contentType = TYPE,
                    contentId = phraseId,
                    dimension = DIMENSION,
                    createdAt = nowIso,
                )
                logDao.insertUnit(fresh)
                // Re-reading the unit id after the insert means the returned id comes from the
                // table. If the id is still absent, the exception aborts the transaction and the
                // progress upsert is rolled back with it.
                checkNotNull(logDao.unitId(phraseId, DIMENSION, TYPE))
            }

            // When AppContainer is not initialised, the log falls back to a null user, device
            // "unknown", platform "desktop", version "0.0.0" and null prefs.
            val container = if (AppContainer.isInitialized) AppContainer.instance else null
            val prefs = container?.context?.prefs("settings")
            val userId: String? = container?.authService?.currentUserId
            // reviewedAt carries the system zone's offset, unlike the zone-less progress
            // timestamps. rawRating and normalizedRating both come from the same reviewRating.
            val entry = ReviewLogEntry(
                uuid = UUID.randomUUID().toString(),
                userId = userId,
                deviceId = container?.authService?.deviceIdentifier ?: "unknown",
                platform = container?.context?.platformName ?: "desktop",
                clientSeq = ReviewLogSequence.next(prefs),
                memoryUnitId = unitId,
                contentType = TYPE,
                contentId = phraseId,
                dimension = DIMENSION,
                sessionId = sessionId,
                clientOccurredAt = at.atZone(ZoneId.systemDefault()).toOffsetDateTime().toString(),
                questionType = "scene_phrase",
                promptRef = null,
                userAnswer = null,
                correctAnswer = phraseId.toString(),
                verdict = verdict,
                rawRating = reviewRating.quality,
                normalizedRating = FSRSGrade.from(reviewRating).value,
                surface = "app",
                latencyMs = latencyMs,
                hintUsed = false,
                stateBefore = reviewStateOf(at, current),
                stateAfter = reviewStateOf(at, next),
                appVersion = container?.context?.appVersionName ?: "0.0.0",
                schedulerVersion = VERSION,
                gradingVersion = "rating-v1",
            )
            logDao.insert(entry)

            // nextReviewAt was always set on next, so this check cannot fail.
            RateResult(
                status = next.status,
                intervalDays = next.intervalDays,
                nextReviewAt = checkNotNull(next.nextReviewAt),
                isNewlyLearned = current.status == "new",
                recorded = true,
            )
        }
    }

    // Snapshot of a progress row for the review log's before/after state.
    private fun reviewStateOf(at: LocalDateTime, p: GuestPhraseProgress): String =
        ReviewStateJson.of(
            stability = p.stability,
            difficulty = p.difficulty,
            easeFactor = p.easeFactor,
            intervalDays = p.intervalDays,
            repetitions = p.repetitions,
            status = p.status,
            dueAt = p.nextReviewAt,
            lastReviewedAt = p.lastReviewedAt,
            algorithm = VERSION,
            now = at,
            lapses = p.lapses,
        )

    /**
     * The unit lookup matches on TYPE and DIMENSION. Changing either value would create new memory
     * units for phrases that already have one.
     */
    companion object {
        const val TYPE = "phrase"
        const val DIMENSION = "production"
        const val VERSION = "fsrs-5-phrase"
    }
}
