package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.repository.MetricsStore
import com.pelrefen.japanese.platform.KeyValueStore
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Per-sense (meaning) memory units: opt-in, high-frequency words only.
 *
 * Pure decisions ([eligible], [dimension]) + a once-a-day pass ([runDailyIfNeeded])
 * that creates a small, bounded number of `sense:<meaningId>` MemoryUnits.
 *
 * Budgets: default OFF behind [PREF_KEY]; only frequency rank up to
 * [MAX_FREQUENCY_RANK], ≥[MIN_MEANINGS] meanings, at learning status and above
 * ([ELIGIBLE_STATUSES]); at most [MAX_UNITS_PER_WORD] sense units per word
 * (counting across runs) and at most [MAX_WORDS_PER_RUN] words per daily run.
 */
object SenseUnitPolicy {
    /**
     * Sense units stay off until this flag is set to true; isEnabled reads it with a default of
     * false.
     */
    const val PREF_KEY = "sense_level_units"
    /**
     * Holds the local date of the last attempted daily pass, in LocalDate's ISO text form.
     */
    const val KEY_LAST_RUN = "sense_units_last_run"

    const val MAX_FREQUENCY_RANK = 2000
    const val MIN_MEANINGS = 3
    const val MAX_UNITS_PER_WORD = 2
    const val MAX_WORDS_PER_RUN = 200

    // Sense units are only started from learning status upward.
    private val ELIGIBLE_STATUSES = setOf("learning", "fuzzy", "mastered", "expert")

    fun isEnabled(prefs: KeyValueStore): Boolean = prefs.getBoolean(PREF_KEY, false)

    fun setEnabled(prefs: KeyValueStore, enabled: Boolean) {
        prefs.edit().putBoolean(PREF_KEY, enabled).apply()
    }

    /** Word-level eligibility (pure). */
    fun eligible(frequencyRank: Int?, meaningCount: Int, status: String): Boolean {
        // A null rank means the word has no frequency entry, so it is never eligible.
        if (frequencyRank == null || frequencyRank > MAX_FREQUENCY_RANK) return false
        if (meaningCount < MIN_MEANINGS) return false
        return status in ELIGIBLE_STATUSES
    }

    /**
     * For example, meaning id 42 gives the dimension "sense:42", which is also the key used to
     * detect an existing unit.
     */
    fun dimension(meaningId: Long): String = "sense:$meaningId"

    /**
     * Once per local day: create sense units for eligible words within the
     * budgets. Returns the number of units created (0 = nothing to do or failure).
     */
    suspend fun runDailyIfNeeded(
        prefs: KeyValueStore,
        db: AppDatabase,
        store: MetricsStore,
        today: LocalDate = LocalDate.now(),
    ): Int {
        if (!isEnabled(prefs)) return 0
        if (prefs.getString(KEY_LAST_RUN, null) == today.toString()) return 0
        // The date is stored before the pass runs, so a pass that throws still counts as today's
        // run and is not retried until the next day.
        prefs.edit().putString(KEY_LAST_RUN, today.toString()).apply()
        // Any exception from run is turned into a result of 0.
        return runCatching { run(db, store) }.getOrDefault(0)
    }

    suspend fun run(db: AppDatabase, store: MetricsStore): Int {
        // Loaded into a hash set because every progress row is checked against it.
        val freqIds = db.contentMetaDao().wordIdsWithRankUpTo(MAX_FREQUENCY_RANK).toHashSet()
        if (freqIds.isEmpty()) return 0

        val counts = store.senseUnitCounts()                 // wordId -> existing sense units
        val progress = db.progressDao().getAllProgress()
        // Filtering comes before take, so the limit of 200 applies only to candidates that pass
        // status, rank, unit-count and meaning-count checks.
        val candidates = progress
            .filter { it.status in ELIGIBLE_STATUSES && it.wordId in freqIds }
            .filter { (counts[it.wordId] ?: 0) < MAX_UNITS_PER_WORD }
        if (candidates.isEmpty()) return 0

        val meaningsByWord = candidates.chunked(MAX_WORDS_PER_RUN)
            .flatMap { chunk -> db.wordDao().getMeaningsBatch(chunk.map { it.wordId }) }
            .groupBy { it.wordId }
        val newly = candidates
            .filter { meaningsByWord[it.wordId].orEmpty().size >= MIN_MEANINGS }
            .take(MAX_WORDS_PER_RUN)
        if (newly.isEmpty()) return 0
        val rankByWord = db.contentMetaDao().metaFor(newly.map { it.wordId }).associate { it.wordId to it.frequencyRank }

        val dao = db.reviewLogDao()
        // One timestamp is shared by every unit created in this pass.
        val now = OffsetDateTime.now().toString()
        var created = 0
        for (p in newly) {
            val meanings = meaningsByWord[p.wordId].orEmpty()
            // This re-check applies the full word-level rule, including the rank from the
            // word's metadata and the meaning count.
            if (!eligible(rankByWord[p.wordId], meanings.size, p.status)) continue
            // For example, a word with 1 existing sense unit gets room 1, and a word with none
            // gets room 2.
            val room = MAX_UNITS_PER_WORD - (counts[p.wordId] ?: 0)
            // Meanings are taken by lowest sortOrder first, so the same leading meanings are
            // picked on every run.
            for (m in meanings.sortedBy { it.sortOrder }.take(room)) {
                val dim = dimension(m.id)
                // A meaning that already has a unit is skipped without taking another meaning in
                // its place, so a word may get fewer new units than its room.
                if (dao.unitId(p.wordId, dim) != null) continue
                dao.insertUnit(
                    MemoryUnit(
                        id = UUID.randomUUID().toString(),
                        contentId = p.wordId,
                        dimension = dim,
                        createdAt = now,
                    ),
                )
                // Only inserted units are counted, so the result can be lower than the number of
                // meanings examined.
                created++
            }
        }
        return created
    }
}
