/*
 * Decides when a word gains a memory dimension beyond recognition and records that dimension as a
 * new memory unit. nextDimension is a pure decision: it takes the goal, the active dimensions and
 * the recognition stability, picks the first eligible dimension in the goal's order, and gates it
 * by stability or by a related error. activateIfEligible loads progress, active dimensions and
 * stored error types from the database, asks nextDimension, and inserts a unit only when none
 * exists for that word and dimension. ensureReadingUnitsIfSameAsChinese opens READING units
 * directly for flagged JLPT words, with no stability gate.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.LearningGoal
import com.pelrefen.japanese.domain.model.MemoryDimension
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Activation of further memory dimensions: once a word's recognition
 * stability reaches the threshold, the next dimension for the user's
 * learning goal is opened, one at a time.
 *
 * - JLPT: up to 4 active dimensions; reading, listening and synonym may open
 *         at a lower stability or after a related error.
 * - Other goals: up to 2 active dimensions.
 * - INTEREST: [nextDimension] returns null.
 */
object MemoryUnitActivation {

    /** Recognition stability (days) required before a further dimension is activated. */
    const val ACTIVATION_STABILITY_DAYS = 21.0

    /** Lower JLPT gate for the dimensions in [jlptRelaxed]; a relevant error also opens them. */
    const val JLPT_RELAXED_STABILITY_DAYS = 7.0
    /**
     * The caps include RECOGNITION, because activeDimensions always adds it, so a non-JLPT word
     * gets at most one dimension beyond recognition and a JLPT word at most three.
     */
    const val MAX_ACTIVE_DIMENSIONS_PER_WORD = 2
    const val JLPT_MAX_ACTIVE_DIMENSIONS_PER_WORD = 4
    /**
     * Maps each relaxed dimension to the error types that count as relevant to it; JLPT dimensions
     * not keyed here still need the full 21 days.
     */
    val jlptRelaxed = mapOf(
        MemoryDimension.READING to setOf(ErrorType.READING, ErrorType.LONG_VOWEL),
        MemoryDimension.LISTENING to setOf(ErrorType.READING, ErrorType.LONG_VOWEL),
        MemoryDimension.SYNONYM to setOf(ErrorType.SYNONYM_CONFUSION),
    )

    fun maxActiveDimensions(goal: LearningGoal): Int =
        if (goal == LearningGoal.JLPT) JLPT_MAX_ACTIVE_DIMENSIONS_PER_WORD else MAX_ACTIVE_DIMENSIONS_PER_WORD

    /**
     * Next dimension to activate for this word, or null when nothing is due.
     * [canProduce] gates out dimensions the library can't build for this word
     * (e.g. READING needs a kanji form) so they never consume a slot.
     */
    fun nextDimension(
        goal: LearningGoal,
        activeDimensions: Collection<MemoryDimension>,
        recognitionStability: Double?,
        canProduce: (MemoryDimension) -> Boolean,
        hadRelevantError: (MemoryDimension) -> Boolean = { false },
    ): MemoryDimension? {
        if (goal == LearningGoal.INTEREST) return null
        // The cap is checked before any candidate is chosen, so a word at its limit never opens
        // anything, however stable it is.
        if (activeDimensions.size >= maxActiveDimensions(goal)) return null
        val next = goal.dimensions
            .filterNot {
                // These three are never returned here; the remaining dimensions keep the order of
                // goal.dimensions, and only the first unused producible one is judged, so a later
                // dimension never jumps ahead of an earlier one that is not yet ready.
                it == MemoryDimension.RECOGNITION ||
                    it == MemoryDimension.WRITING ||
                    it == MemoryDimension.CONTEXT
            }
            .firstOrNull { it !in activeDimensions && canProduce(it) }
            ?: return null
        // A word with no stability counts as 0, so it can only open a JLPT relaxed dimension
        // through a relevant error. For example, with JLPT, next = READING and stability 8, 8 ≥ 7
        // makes it ready; for a non-JLPT goal the same 8 days wait until 21.
        val stability = recognitionStability ?: 0.0
        val ready = if (goal == LearningGoal.JLPT && jlptRelaxed.containsKey(next)) {
            stability >= JLPT_RELAXED_STABILITY_DAYS || hadRelevantError(next)
        } else {
            stability >= ACTIVATION_STABILITY_DAYS
        }
        return next.takeIf { ready }
    }

    /** Overload that only produces READING when the word has a kanji form. */
    fun nextDimension(
        goal: LearningGoal,
        activeDimensions: Collection<MemoryDimension>,
        recognitionStability: Double?,
        hasKanji: Boolean,
    ): MemoryDimension? = nextDimension(
        goal = goal,
        activeDimensions = activeDimensions,
        recognitionStability = recognitionStability,
        canProduce = { it != MemoryDimension.READING || hasKanji },
    )

    /**
     * Inserts a new memory unit for the next eligible dimension unless one
     * already exists for it. Returns the dimension that was activated, or null.
     */
    suspend fun activateIfEligible(
        db: AppDatabase,
        wordId: Long,
        goal: LearningGoal,
        canProduce: (MemoryDimension) -> Boolean,
        lastErrorType: ErrorType? = null,
    ): MemoryDimension? {
        // A word with no progress row never activates anything.
        val progress = db.progressDao().getProgress(wordId) ?: return null
        val active = activeDimensions(db, wordId)
        // Merges the caller's last error with the stored error types; a failed lookup leaves only
        // the last error, and raw values that fromRaw does not map are dropped.
        val recentErrors = buildSet {
            lastErrorType?.let(::add)
            runCatching { db.errorInterventionDao().errorTypesFor(wordId) }
                .getOrDefault(emptyList())
                .mapNotNullTo(this) { ErrorType.fromRaw(it) }
        }
        // A dimension has a relevant error when any merged error type is in its jlptRelaxed set;
        // dimensions absent from that map always yield false.
        val next = nextDimension(
            goal = goal,
            activeDimensions = active,
            recognitionStability = progress.stability,
            canProduce = canProduce,
            hadRelevantError = { dimension -> jlptRelaxed[dimension]?.any(recentErrors::contains) == true },
        ) ?: return null
        val log = db.reviewLogDao()
        // A unit may already exist for this dimension even when activeDimensions did not list it;
        // in that case nothing is inserted and null is returned.
        if (log.unitId(wordId, next.rawValue) != null) return null
        log.insertUnit(
            MemoryUnit(
                id = UUID.randomUUID().toString(),
                contentId = wordId,
                dimension = next.rawValue,
                createdAt = OffsetDateTime.now().toString(),
            ),
        )
        return next
    }

    /** Overload that only produces READING when the word has a kanji form. */
    suspend fun activateIfEligible(
        db: AppDatabase,
        wordId: Long,
        goal: LearningGoal,
        hasKanji: Boolean,
    ): MemoryDimension? = activateIfEligible(
        db = db,
        wordId = wordId,
        goal = goal,
        canProduce = { it != MemoryDimension.READING || hasKanji },
        lastErrorType = null,
    )

    /**
     * For JLPT learners, opens a READING unit for each word flagged as
     * same-as-Chinese that has none yet. Returns the ids of the words that
     * got a new unit.
     */
    suspend fun ensureReadingUnitsIfSameAsChinese(
        db: AppDatabase,
        wordIds: List<Long>,
        goal: LearningGoal,
    ): Set<Long> {
        if (goal != LearningGoal.JLPT || wordIds.isEmpty()) return emptySet()
        // A failed lookup is treated as no flagged words.
        val sameAsChinese = runCatching { db.contentMetaDao().sameAsChineseIds(wordIds) }
            .getOrDefault(emptyList())
        if (sameAsChinese.isEmpty()) return emptySet()
        val log = db.reviewLogDao()
        val created = linkedSetOf<Long>()
        // Neither the dimension cap nor stability applies here; only the existence of a READING
        // unit is checked, and the linked set keeps first-seen order and collapses repeated ids.
        for (wordId in sameAsChinese) {
            if (log.unitId(wordId, MemoryDimension.READING.rawValue) == null) {
                log.insertUnit(
                    MemoryUnit(
                        id = UUID.randomUUID().toString(),
                        contentId = wordId,
                        dimension = MemoryDimension.READING.rawValue,
                        createdAt = OffsetDateTime.now().toString(),
                    ),
                )
                created.add(wordId)
            }
        }
        return created
    }

    /** Dimensions already active for a word; RECOGNITION is always included, a failed lookup counts as none. */
    suspend fun activeDimensions(db: AppDatabase, wordId: Long): List<MemoryDimension> {
        // Raw values that fromRaw does not map are dropped.
        val active = runCatching { db.errorInterventionDao().activeDimensions(wordId) }
            .getOrDefault(emptyList())
            .mapNotNull { MemoryDimension.fromRaw(it) }
        // RECOGNITION is put first when missing, so it always occupies one of the slots counted
        // against maxActiveDimensions.
        return if (MemoryDimension.RECOGNITION in active) active
        else listOf(MemoryDimension.RECOGNITION) + active
    }
}
