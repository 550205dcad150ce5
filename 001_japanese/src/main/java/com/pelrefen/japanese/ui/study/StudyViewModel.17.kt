/*
 * StudyViewModel saves a study session as separate keys in a KeyValueStore and decides whether
 * that session can be resumed. It also builds answer feedback and due checks from recent review
 * logs. The companion functions take the store as an argument, so callers can check for or clear a
 * saved session without a view model. pendingSummary reads the keys and clearPendingSession
 * removes every one of them together. The instance helpers read the lateinit _uiState, so it must
 * be assigned before they run.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.Feedback
import com.pelrefen.japanese.service.GradeResult
import kotlinx.coroutines.flow.MutableStateFlow

class StudyViewModel(
    private val prefs: KeyValueStore? = null,
    private val summaryCache: com.pelrefen.japanese.service.StudySummaryCache? = null,
) : ViewModel() {
    /**
     * Code in the companion holds no instance state, so the resume checks work the same whichever
     * view model exists.
     */
    companion object {
        /** Modes that run the practice pipeline. */
        val PRACTICE_MODES: Set<StudyMode> =
            setOf(StudyMode.PRIMARY_LEARNING, StudyMode.REDO)

        /** Backfill learning modes. */
        val BACKFILL_MODES: Set<StudyMode> =
            setOf(
                StudyMode.NEW,
                StudyMode.INCORRECT,
                StudyMode.REVIEW,
            )

        /** Modes whose saved session can be resumed from the persisted word-id list. */
        private val RESUMABLE_MODES: Set<StudyMode> =
            PRACTICE_MODES +
                BACKFILL_MODES +
                setOf(StudyMode.PRIMARY_LEARNING)

        // Preference keys for session resume, cleared together.
        private const val PREF_PENDING_SESSION_WORD_IDS = "pending_session_word_ids"
        /**
         * pendingSummary reads this index only when the answered CSV key is absent.
         */
        private const val PREF_PENDING_SESSION_INDEX = "pending_session_index"
        private const val PREF_PENDING_SESSION_MODE = "pending_session_mode"
        private const val PREF_PENDING_SESSION_CORRECT = "pending_session_correct"
        private const val PREF_PENDING_SESSION_INCORRECT = "pending_session_incorrect"
        private const val PREF_PENDING_SESSION_ANSWERED = "pending_session_answered"
        private const val PREF_PENDING_SESSION_SAVED_AT = "pending_session_saved_at"
        private const val PREF_PENDING_SESSION_USER = "pending_session_user"
        private const val PREF_PENDING_SESSION_ANSWERED_WORD_IDS = "pending_session_answered_word_ids"
        private const val PREF_PENDING_SESSION_CURRENT_WORD_ID = "pending_session_current_word_id"
        private const val PREF_PENDING_SESSION_LEARNED = "pending_session_learned"
        private const val PREF_PENDING_SESSION_REVIEWED = "pending_session_reviewed"
        private const val PREF_PENDING_SESSION_START_MS = "pending_session_start"
        private const val PREF_PENDING_SESSION_ACTIVE_SECONDS = "pending_session_active_seconds"
        private const val PREF_PENDING_SESSION_CREDITED_SECONDS = "pending_session_credited_seconds"

        /**
         * Returns a summary of the saved session when it is in a resumable mode,
         * belongs to [currentUser] (or either owner is unknown) and is at most
         * seven days old; null otherwise.
         */
        fun pendingSummary(
            prefs: KeyValueStore,
            currentUser: String? = null,
        ): PendingSessionSummary? {
            // Word ids are stored as one comma-separated string and blank entries are dropped, so
            // "5,,7" gives two ids, while an empty or all-comma string gives none and returns
            // null.
            val idsCsv = prefs.getString(PREF_PENDING_SESSION_WORD_IDS, null)
            val ids = idsCsv?.split(",")?.filter { it.isNotBlank() }.orEmpty()
            if (ids.isEmpty()) return null
            // A missing mode key or a raw value that fromRawValue cannot map both end the check
            // with null.
            val modeName = prefs.getString(PREF_PENDING_SESSION_MODE, null) ?: return null
            val mode = StudyMode.fromRawValue(modeName) ?: return null
            // Only PRIMARY_LEARNING, REDO, NEW, INCORRECT and REVIEW get past this check, which is
            // the union of the practice and backfill sets.
            if (mode !in RESUMABLE_MODES) return null
            // Cross-account protection: a different user is signed in than
            // the one who left the session — do NOT surface their state.
            val storedUserId = prefs.getString(PREF_PENDING_SESSION_USER, null)
            // The owner check blocks a session only when both ids are known and differ, so a
            // session saved without a user id still shows for anyone.
            if (storedUserId != null && currentUser != null &&
                storedUserId != currentUser
            ) {
                return null
            }
            // A missing saved-at time reads as 0, which makes the age span the whole epoch and
            // fails the seven-day check below.
            val savedAt = prefs.getLong(PREF_PENDING_SESSION_SAVED_AT, 0L)
            // Discard sessions older than seven days.
            if (System.currentTimeMillis() - savedAt > 7L * 24L * 60L * 60L * 1000L) {
                return null
            }
            // Prefer the count from the answered CSV; fall back to the stored index.
            val answeredCsv = prefs.getString(PREF_PENDING_SESSION_ANSWERED, null)
            // The result is null only when the key is absent: "3,9" counts 2, and an empty string
            // counts 0 without falling back to the index.
            val answeredFromCsv = answeredCsv
                ?.split(",")
                ?.count { it.isNotBlank() }
            val answered = answeredFromCsv
                ?: prefs.getInt(PREF_PENDING_SESSION_INDEX, 0)
            // answered is not clamped to total, so the summary can report more answered than the
            // number of word ids.
            return PendingSessionSummary(
                answered = answered,
                total = ids.size,
                mode = mode,
                savedAtMs = savedAt,
            )
        }

        /** Clears all session-resume keys. */
        fun clearPendingSession(prefs: KeyValueStore) {
            // All removals go through one editor and one apply, so no subset of the resume keys is
            // left behind to make a partial session look valid.
            prefs
                .edit()
                .remove(PREF_PENDING_SESSION_WORD_IDS)
                .remove(PREF_PENDING_SESSION_INDEX)
                .remove(PREF_PENDING_SESSION_MODE)
                .remove(PREF_PENDING_SESSION_CORRECT)
                .remove(PREF_PENDING_SESSION_INCORRECT)
                .remove(PREF_PENDING_SESSION_ANSWERED)
                .remove(PREF_PENDING_SESSION_SAVED_AT)
                .remove(PREF_PENDING_SESSION_USER)
                .remove(PREF_PENDING_SESSION_ANSWERED_WORD_IDS)
                .remove(PREF_PENDING_SESSION_CURRENT_WORD_ID)
                .remove(PREF_PENDING_SESSION_LEARNED)
                .remove(PREF_PENDING_SESSION_REVIEWED)
                .remove(PREF_PENDING_SESSION_START_MS)
                .remove(PREF_PENDING_SESSION_ACTIVE_SECONDS)
                .remove(PREF_PENDING_SESSION_CREDITED_SECONDS)
                .apply()
        }

        /** Summary of a saved study session. */
        data class PendingSessionSummary(
            val answered: Int,
            val total: Int,
            val mode: StudyMode,
            val savedAtMs: Long,
        )
    }

    /**
     * True when the recent rows logged for [dimension] are due per
     * [QuestionRouter.isDue]; a dimension without rows is checked with an
     * empty list.
     */
    private fun isDueForDimension(
        recent: Map<com.pelrefen.japanese.domain.model.MemoryDimension, List<com.pelrefen.japanese.data.db.entity.ReviewLogDimensionRow>>,
        dimension: com.pelrefen.japanese.domain.model.MemoryDimension,
    ): Boolean {
        // A dimension missing from the map is passed to isDue as an empty list rather than
        // skipped.
        val latest = recent[dimension].orEmpty()
        return com.pelrefen.japanese.service.QuestionRouter.isDue(latest)
    }

    /**
     * Timestamp of the first recent row for the given dimension, parsed to
     * [java.time.OffsetDateTime]. Returns null when the dimension has no rows
     * or the timestamp cannot be parsed.
     */
    private fun latestOccurredAt(
        recent: Map<com.pelrefen.japanese.domain.model.MemoryDimension, List<com.pelrefen.japanese.data.db.entity.ReviewLogDimensionRow>>,
        dimension: com.pelrefen.japanese.domain.model.MemoryDimension,
    ): java.time.OffsetDateTime? = recent[dimension]
        .orEmpty()
        .firstOrNull()
        ?.occurredAt
        ?.let { runCatching { java.time.OffsetDateTime.parse(it) }.getOrNull() }

    // Attaches the option words, the current word's id and the chosen word's id
    // to the feedback of a routed question.
    private fun withRoutedChoices(
        q: com.pelrefen.japanese.service.RoutedQuestion,
        words: Map<String, com.pelrefen.japanese.data.db.entity.Word>,
        correctVocabularyText: String,
        fb: Feedback,
    ): Feedback {
        // Reading _uiState throws if it has not been assigned yet; with no current word the id
        // falls back to -1L, which no stored word id matches.
        val correctId = _uiState.value.currentWord?.word?.id ?: -1L
        // Options with no entry in words are dropped, so the choice list keeps the option order
        // but can be shorter than q.options.
        val choiceWords = q.options.mapNotNull { words[it] }
        // The lookup by correctVocabularyText yields a null id when that text has no entry in
        // words.
        return fb.withChoices(choiceWords, correctId, words[correctVocabularyText]?.id)
    }

    /** A correct grade counts as [ReviewRating.VAGUE]; otherwise the normalized rating is used. */
    private fun normalizeRating(r: GradeResult): ReviewRating =
        if (r.isCorrect) ReviewRating.VAGUE else r.normalizedRating

    // Attaches the test option words, the detail's word id and the chosen
    // option's word id to the feedback of a test option tap.
    private fun withTestOptionChoices(
        state: StudyUiState,
        detail: WordDetail,
        option: String,
        feedback: Feedback,
    ): Feedback {
        // Test options missing from testOptionWords are dropped while the remaining ones keep
        // their order.
        val choiceWords = state.testOptions.mapNotNull { state.testOptionWords[it] }
        // The tapped option's id is null when the option text has no entry in testOptionWords.
        return feedback.withChoices(choiceWords, detail.word.id, state.testOptionWords[option]?.id)
    }

    /**
     * The id is rendered in decimal, so word id 42 becomes "42".
     */
    private fun wordIdText(detail: WordDetail): CharSequence = detail.word.id.toString()

    /**
     * The state flow is assigned after construction; every helper that reads it needs that
     * assignment done first.
     */
    internal lateinit var _uiState: MutableStateFlow<StudyUiState>
}
