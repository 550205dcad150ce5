/*
 * Turns a list of content IDs into display rows. Words are fetched in batches, and each one is
 * paired with a mastery badge computed from all stored progress and from the IDs whose last
 * verdict was wrong. The three suspend lookups run in that order on every load.
 */
package com.pelrefen.japanese.ui.roster

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.service.RetentionMetrics
import java.time.LocalDate

/**
 * Resolves a roster's content IDs into [WordRosterRow]s in the roster's stored
 * order: the shared word lookup plus the mastery badge. The dependencies are
 * injected; production wiring is [default].
 */
class WordRosterLoader(
    private val wordsByIds: suspend (List<Long>) -> List<Word>,
    private val allProgress: suspend () -> List<GuestWordProgress>,
    private val lastWrongIds: suspend () -> Set<Long>,
) {

    /** Rows for [ids] in roster order, skipping any that no longer resolve. */
    suspend fun load(ids: List<Long>, today: LocalDate = LocalDate.now()): List<WordRosterRow> {
        // Duplicates are dropped and the first occurrence is kept, so [7, 3, 7] yields rows for 7
        // then 3, and no batch asks for the same ID twice.
        val ordered = ids.distinct()
        // Empty input returns before any of the three lookups is called.
        if (ordered.isEmpty()) return emptyList()
        // Look the words up in batches of at most ID_BATCH IDs.
        val found = ordered.chunked(ID_BATCH)
            .flatMap { wordsByIds(it) }
            .associateBy { it.id }
        val byId = ordered.mapNotNull { found[it] } // restores roster order
        // If two progress records share a wordId, associateBy keeps the last one.
        val progress = allProgress().associateBy { it.wordId }
        val wrong = lastWrongIds()
        // A word with no progress record passes null into the badge calculation.
        return byId.map { w -> WordRosterRow(w, RetentionMetrics.badge(progress[w.id], wrong, today)) }
    }

    companion object {
        /** Maximum number of IDs per word lookup. */
        const val ID_BATCH = 500

        /**
         * AppContainer is resolved once, when the loader is built, and each lambda calls its
         * repository afresh on every load.
         */
        fun default(): WordRosterLoader {
            val app = AppContainer.instance
            return WordRosterLoader(
                wordsByIds = { ids -> app.wordRepository.getWordsByIds(ids) },
                allProgress = { app.wordRepository.getAllProgress() },
                lastWrongIds = { app.metricsStore.lastVerdictWrongContentIds() },
            )
        }
    }
}
