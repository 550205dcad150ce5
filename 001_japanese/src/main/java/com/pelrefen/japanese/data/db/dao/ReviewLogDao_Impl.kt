/*
 * Stores and reads spaced-review history in a Room database: review log rows and memory unit rows
 * go in through INSERT OR IGNORE, and prepared SQLite statements read them back. Every method runs
 * its SQL inside performSuspending. Writes pass read-only false and in-transaction true, so they
 * run in a write transaction; reads pass read-only true and in-transaction false. The two insert
 * adapters are built once in init and reused for every insert. The pending queries return rows
 * whose synced_at is NULL, ordered by client_seq. markSynced fills synced_at for the given uuids,
 * so those rows stop appearing in later pending results.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.db.entity.ReviewLogEntry

import kotlin.reflect.KClass

/**
 * Implements ReviewLogDao against the review_log and memory_units tables, holding no state of its
 * own beyond the database and the two reusable insert adapters.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "CANNOT_CHECK_FOR_READ_ONLY", "UNUSED_ANONYMOUS_PARAMETER")
public class ReviewLogDao_Impl(
  __db: RoomDatabase,
) : ReviewLogDao {
  /**
   * The database handed to performSuspending by every method, which obtains a connection from it
   * for the duration of each call.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for review_log, created once in init; because its statement uses INSERT OR
   * IGNORE, a row that would break any uniqueness constraint of the table is skipped without
   * raising an error.
   */
  private val __insertAdapterOfReviewLogEntry: EntityInsertAdapter<ReviewLogEntry>

  /**
   * Insert adapter for memory_units, with the same skip-on-conflict behaviour as the review log
   * adapter.
   */
  private val __insertAdapterOfMemoryUnit: EntityInsertAdapter<MemoryUnit>
  init {
    this.__db = __db
    this.__insertAdapterOfReviewLogEntry = object : EntityInsertAdapter<ReviewLogEntry>() {
      // The 32 column names and the 32 placeholders must stay in the same order as the bind
      // indices in bind below; adding a column means adding a placeholder and shifting no existing
      // index.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `review_log` (`uuid`,`user_id`,`device_id`,`platform`,`client_seq`,`memory_unit_id`,`content_type`,`content_id`,`dimension`,`session_id`,`client_occurred_at`,`server_received_at`,`question_type`,`prompt_ref`,`user_answer`,`correct_answer`,`verdict`,`raw_rating`,`normalized_rating`,`surface`,`latency_ms`,`hint_used`,`state_before`,`state_after`,`app_version`,`scheduler_version`,`grading_version`,`experiment_id`,`variant`,`error_type`,`synced_at`,`scheduler_applied`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Copies one entry into the prepared statement by position, 1 to 32. Nullable properties are
      // bound as SQL NULL when absent, and Booleans are stored as the integers 1 or 0 because the
      // binding API offers no boolean type.
      protected override fun bind(statement: SQLiteStatement, entity: ReviewLogEntry) {
        statement.bindText(1, entity.uuid)
        val _tmpUserId: String? = entity.userId
        // A null userId becomes SQL NULL instead of text, so a later isNull check in pending can
        // tell it apart from an empty string; the same pattern repeats for every nullable field
        // below.
        if (_tmpUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpUserId)
        }
        statement.bindText(3, entity.deviceId)
        statement.bindText(4, entity.platform)
        statement.bindLong(5, entity.clientSeq)
        statement.bindText(6, entity.memoryUnitId)
        statement.bindText(7, entity.contentType)
        statement.bindLong(8, entity.contentId)
        statement.bindText(9, entity.dimension)
        val _tmpSessionId: String? = entity.sessionId
        if (_tmpSessionId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSessionId)
        }
        statement.bindText(11, entity.clientOccurredAt)
        val _tmpServerReceivedAt: String? = entity.serverReceivedAt
        if (_tmpServerReceivedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpServerReceivedAt)
        }
        statement.bindText(13, entity.questionType)
        val _tmpPromptRef: String? = entity.promptRef
        if (_tmpPromptRef == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPromptRef)
        }
        val _tmpUserAnswer: String? = entity.userAnswer
        if (_tmpUserAnswer == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpUserAnswer)
        }
        val _tmpCorrectAnswer: String? = entity.correctAnswer
        if (_tmpCorrectAnswer == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpCorrectAnswer)
        }
        statement.bindText(17, entity.verdict)
        // Ratings are Kotlin Int values widened to Long for bindLong; pending narrows them back
        // with toInt, so any value that fits in an Int round-trips unchanged.
        statement.bindLong(18, entity.rawRating.toLong())
        statement.bindLong(19, entity.normalizedRating.toLong())
        statement.bindText(20, entity.surface)
        val _tmpLatencyMs: Int? = entity.latencyMs
        if (_tmpLatencyMs == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpLatencyMs.toLong())
        }
        // hintUsed is stored as 1 for true and 0 for false; the readers turn any non-zero value
        // back into true.
        val _tmp: Int = if (entity.hintUsed) 1 else 0
        statement.bindLong(22, _tmp.toLong())
        val _tmpStateBefore: String? = entity.stateBefore
        if (_tmpStateBefore == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpStateBefore)
        }
        val _tmpStateAfter: String? = entity.stateAfter
        if (_tmpStateAfter == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpStateAfter)
        }
        statement.bindText(25, entity.appVersion)
        statement.bindText(26, entity.schedulerVersion)
        statement.bindText(27, entity.gradingVersion)
        val _tmpExperimentId: String? = entity.experimentId
        if (_tmpExperimentId == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpExperimentId)
        }
        val _tmpVariant: String? = entity.variant
        if (_tmpVariant == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpVariant)
        }
        val _tmpErrorType: String? = entity.errorType
        if (_tmpErrorType == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpErrorType)
        }
        val _tmpSyncedAt: String? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(31)
        } else {
          statement.bindText(31, _tmpSyncedAt)
        }
        // schedulerApplied fills the last placeholder, 32, with the same 1/0 encoding as hintUsed.
        val _tmp_1: Int = if (entity.schedulerApplied) 1 else 0
        statement.bindLong(32, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfMemoryUnit = object : EntityInsertAdapter<MemoryUnit>() {
      // Eight columns and eight placeholders; their order has to match the indices 1 to 8 used in
      // the bind method below.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `memory_units` (`id`,`content_type`,`content_id`,`dimension`,`is_active`,`created_at`,`deactivated_at`,`revision`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds a MemoryUnit by position; only deactivatedAt may be NULL, and every other property
      // is bound directly.
      protected override fun bind(statement: SQLiteStatement, entity: MemoryUnit) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.contentType)
        statement.bindLong(3, entity.contentId)
        statement.bindText(4, entity.dimension)
        // isActive is stored as 1 or 0.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.createdAt)
        val _tmpDeactivatedAt: String? = entity.deactivatedAt
        if (_tmpDeactivatedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpDeactivatedAt)
        }
        // revision is an Int in the entity and is widened to the 64-bit integer SQLite binds.
        statement.bindLong(8, entity.revision.toLong())
      }
    }
  }

  /**
   * Runs the review log insert in a write transaction. If a uniqueness conflict causes the row to
   * be ignored, the call still completes normally and returns Unit, so the caller cannot tell
   * whether a row was actually written.
   */
  public override suspend fun insert(entry: ReviewLogEntry): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfReviewLogEntry.insert(_connection, entry)
  }

  /**
   * Inserts one memory unit in a write transaction; a conflicting row is silently skipped, exactly
   * as in insert.
   */
  public override suspend fun insertUnit(unit: MemoryUnit): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMemoryUnit.insert(_connection, unit)
  }

  /**
   * Returns the smallest client_occurred_at in the whole log, or null when the log is empty. MIN
   * compares text values as strings, so the result is the chronologically earliest time only when
   * every stored value uses a format that sorts in time order, such as ISO-8601.
   */
  public override suspend fun earliestOccurredAt(): String? {
    val _sql: String = "SELECT MIN(client_occurred_at) FROM review_log"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even if reading the row throws; the
        // same pattern ends every query method.
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most limit unsynced entries whose content_type is exactly 'word', oldest client_seq
   * first. SQLite treats a negative LIMIT as no limit, so passing -1 returns every matching row.
   */
  public override suspend fun pending(limit: Int): List<ReviewLogEntry> {
    val _sql: String = "SELECT * FROM review_log WHERE synced_at IS NULL AND content_type = 'word' ORDER BY client_seq LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is the LIMIT value, bound as a 64-bit integer.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once before the loop, because SELECT * gives no
        // fixed order; getColumnIndexOrThrow throws if a column is missing from the table, which
        // surfaces a schema mismatch before any row is read.
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfPlatform: Int = getColumnIndexOrThrow(_stmt, "platform")
        val _columnIndexOfClientSeq: Int = getColumnIndexOrThrow(_stmt, "client_seq")
        val _columnIndexOfMemoryUnitId: Int = getColumnIndexOrThrow(_stmt, "memory_unit_id")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "content_type")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "content_id")
        val _columnIndexOfDimension: Int = getColumnIndexOrThrow(_stmt, "dimension")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientOccurredAt: Int = getColumnIndexOrThrow(_stmt, "client_occurred_at")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "server_received_at")
        val _columnIndexOfQuestionType: Int = getColumnIndexOrThrow(_stmt, "question_type")
        val _columnIndexOfPromptRef: Int = getColumnIndexOrThrow(_stmt, "prompt_ref")
        val _columnIndexOfUserAnswer: Int = getColumnIndexOrThrow(_stmt, "user_answer")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correct_answer")
        val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
        val _columnIndexOfRawRating: Int = getColumnIndexOrThrow(_stmt, "raw_rating")
        val _columnIndexOfNormalizedRating: Int = getColumnIndexOrThrow(_stmt, "normalized_rating")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _columnIndexOfLatencyMs: Int = getColumnIndexOrThrow(_stmt, "latency_ms")
        val _columnIndexOfHintUsed: Int = getColumnIndexOrThrow(_stmt, "hint_used")
        val _columnIndexOfStateBefore: Int = getColumnIndexOrThrow(_stmt, "state_before")
        val _columnIndexOfStateAfter: Int = getColumnIndexOrThrow(_stmt, "state_after")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "app_version")
        val _columnIndexOfSchedulerVersion: Int = getColumnIndexOrThrow(_stmt, "scheduler_version")
        val _columnIndexOfGradingVersion: Int = getColumnIndexOrThrow(_stmt, "grading_version")
        val _columnIndexOfExperimentId: Int = getColumnIndexOrThrow(_stmt, "experiment_id")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfErrorType: Int = getColumnIndexOrThrow(_stmt, "error_type")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _columnIndexOfSchedulerApplied: Int = getColumnIndexOrThrow(_stmt,
            "scheduler_applied")
        val _result: MutableList<ReviewLogEntry> = mutableListOf()
        // Each step advances to the next matching row, and the loop stops when step returns false,
        // so an empty result yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: ReviewLogEntry
          val _tmpUuid: String
          // Columns declared non-null in the entity are read directly with getText or getLong.
          // Nullable ones are checked with isNull first, so SQL NULL maps to Kotlin null and not
          // to an empty string or 0.
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPlatform: String
          _tmpPlatform = _stmt.getText(_columnIndexOfPlatform)
          val _tmpClientSeq: Long
          _tmpClientSeq = _stmt.getLong(_columnIndexOfClientSeq)
          val _tmpMemoryUnitId: String
          _tmpMemoryUnitId = _stmt.getText(_columnIndexOfMemoryUnitId)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpContentId: Long
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId)
          val _tmpDimension: String
          _tmpDimension = _stmt.getText(_columnIndexOfDimension)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpClientOccurredAt: String
          _tmpClientOccurredAt = _stmt.getText(_columnIndexOfClientOccurredAt)
          val _tmpServerReceivedAt: String?
          if (_stmt.isNull(_columnIndexOfServerReceivedAt)) {
            _tmpServerReceivedAt = null
          } else {
            _tmpServerReceivedAt = _stmt.getText(_columnIndexOfServerReceivedAt)
          }
          val _tmpQuestionType: String
          _tmpQuestionType = _stmt.getText(_columnIndexOfQuestionType)
          val _tmpPromptRef: String?
          if (_stmt.isNull(_columnIndexOfPromptRef)) {
            _tmpPromptRef = null
          } else {
            _tmpPromptRef = _stmt.getText(_columnIndexOfPromptRef)
          }
          val _tmpUserAnswer: String?
          if (_stmt.isNull(_columnIndexOfUserAnswer)) {
            _tmpUserAnswer = null
          } else {
            _tmpUserAnswer = _stmt.getText(_columnIndexOfUserAnswer)
          }
          val _tmpCorrectAnswer: String?
          if (_stmt.isNull(_columnIndexOfCorrectAnswer)) {
            _tmpCorrectAnswer = null
          } else {
            _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          }
          val _tmpVerdict: String
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          val _tmpRawRating: Int
          // SQLite hands back integers as Long; toInt keeps the low 32 bits, which matches what
          // was stored because bind widened an Int.
          _tmpRawRating = _stmt.getLong(_columnIndexOfRawRating).toInt()
          val _tmpNormalizedRating: Int
          _tmpNormalizedRating = _stmt.getLong(_columnIndexOfNormalizedRating).toInt()
          val _tmpSurface: String
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          val _tmpLatencyMs: Int?
          if (_stmt.isNull(_columnIndexOfLatencyMs)) {
            _tmpLatencyMs = null
          } else {
            // A non-NULL latency is narrowed to Int in the same way as the ratings.
            _tmpLatencyMs = _stmt.getLong(_columnIndexOfLatencyMs).toInt()
          }
          val _tmpHintUsed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHintUsed).toInt()
          // Any non-zero stored value counts as true, so a row written as 1 by bind reads back as
          // true.
          _tmpHintUsed = _tmp != 0
          val _tmpStateBefore: String?
          if (_stmt.isNull(_columnIndexOfStateBefore)) {
            _tmpStateBefore = null
          } else {
            _tmpStateBefore = _stmt.getText(_columnIndexOfStateBefore)
          }
          val _tmpStateAfter: String?
          if (_stmt.isNull(_columnIndexOfStateAfter)) {
            _tmpStateAfter = null
          } else {
            _tmpStateAfter = _stmt.getText(_columnIndexOfStateAfter)
          }
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpSchedulerVersion: String
          _tmpSchedulerVersion = _stmt.getText(_columnIndexOfSchedulerVersion)
          val _tmpGradingVersion: String
          _tmpGradingVersion = _stmt.getText(_columnIndexOfGradingVersion)
          val _tmpExperimentId: String?
          if (_stmt.isNull(_columnIndexOfExperimentId)) {
            _tmpExperimentId = null
          } else {
            _tmpExperimentId = _stmt.getText(_columnIndexOfExperimentId)
          }
          val _tmpVariant: String?
          if (_stmt.isNull(_columnIndexOfVariant)) {
            _tmpVariant = null
          } else {
            _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          }
          val _tmpErrorType: String?
          if (_stmt.isNull(_columnIndexOfErrorType)) {
            _tmpErrorType = null
          } else {
            _tmpErrorType = _stmt.getText(_columnIndexOfErrorType)
          }
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          val _tmpSchedulerApplied: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSchedulerApplied).toInt()
          // schedulerApplied is decoded with the same non-zero rule as hintUsed.
          _tmpSchedulerApplied = _tmp_1 != 0
          // Arguments are passed by position, so their order must match the ReviewLogEntry
          // constructor exactly; swapping two String fields would compile without error but put
          // the data into the wrong fields.
          _item =
              ReviewLogEntry(_tmpUuid,_tmpUserId,_tmpDeviceId,_tmpPlatform,_tmpClientSeq,_tmpMemoryUnitId,_tmpContentType,_tmpContentId,_tmpDimension,_tmpSessionId,_tmpClientOccurredAt,_tmpServerReceivedAt,_tmpQuestionType,_tmpPromptRef,_tmpUserAnswer,_tmpCorrectAnswer,_tmpVerdict,_tmpRawRating,_tmpNormalizedRating,_tmpSurface,_tmpLatencyMs,_tmpHintUsed,_tmpStateBefore,_tmpStateAfter,_tmpAppVersion,_tmpSchedulerVersion,_tmpGradingVersion,_tmpExperimentId,_tmpVariant,_tmpErrorType,_tmpSyncedAt,_tmpSchedulerApplied)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as pending but selects unsynced rows whose content_type is 'grammar' or 'phrase', merged
   * into one client_seq order. For example, with limit 2, a grammar row at seq 5, a phrase row at
   * seq 3 and a grammar row at seq 8, the result is the phrase row at 3, then the grammar row at
   * 5.
   */
  public override suspend fun pendingContent(limit: Int): List<ReviewLogEntry> {
    val _sql: String = "SELECT * FROM review_log WHERE synced_at IS NULL AND content_type IN ('grammar','phrase') ORDER BY client_seq LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // The column lookup and row decoding from here down repeat pending line for line; a change
        // to the review_log columns or to ReviewLogEntry must be made in both methods.
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfPlatform: Int = getColumnIndexOrThrow(_stmt, "platform")
        val _columnIndexOfClientSeq: Int = getColumnIndexOrThrow(_stmt, "client_seq")
        val _columnIndexOfMemoryUnitId: Int = getColumnIndexOrThrow(_stmt, "memory_unit_id")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "content_type")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "content_id")
        val _columnIndexOfDimension: Int = getColumnIndexOrThrow(_stmt, "dimension")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfClientOccurredAt: Int = getColumnIndexOrThrow(_stmt, "client_occurred_at")
        val _columnIndexOfServerReceivedAt: Int = getColumnIndexOrThrow(_stmt, "server_received_at")
        val _columnIndexOfQuestionType: Int = getColumnIndexOrThrow(_stmt, "question_type")
        val _columnIndexOfPromptRef: Int = getColumnIndexOrThrow(_stmt, "prompt_ref")
        val _columnIndexOfUserAnswer: Int = getColumnIndexOrThrow(_stmt, "user_answer")
        val _columnIndexOfCorrectAnswer: Int = getColumnIndexOrThrow(_stmt, "correct_answer")
        val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
        val _columnIndexOfRawRating: Int = getColumnIndexOrThrow(_stmt, "raw_rating")
        val _columnIndexOfNormalizedRating: Int = getColumnIndexOrThrow(_stmt, "normalized_rating")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _columnIndexOfLatencyMs: Int = getColumnIndexOrThrow(_stmt, "latency_ms")
        val _columnIndexOfHintUsed: Int = getColumnIndexOrThrow(_stmt, "hint_used")
        val _columnIndexOfStateBefore: Int = getColumnIndexOrThrow(_stmt, "state_before")
        val _columnIndexOfStateAfter: Int = getColumnIndexOrThrow(_stmt, "state_after")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "app_version")
        val _columnIndexOfSchedulerVersion: Int = getColumnIndexOrThrow(_stmt, "scheduler_version")
        val _columnIndexOfGradingVersion: Int = getColumnIndexOrThrow(_stmt, "grading_version")
        val _columnIndexOfExperimentId: Int = getColumnIndexOrThrow(_stmt, "experiment_id")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfErrorType: Int = getColumnIndexOrThrow(_stmt, "error_type")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _columnIndexOfSchedulerApplied: Int = getColumnIndexOrThrow(_stmt,
            "scheduler_applied")
        // Rows are collected in the order the query returns them, which is ascending client_seq.
        val _result: MutableList<ReviewLogEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewLogEntry
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPlatform: String
          _tmpPlatform = _stmt.getText(_columnIndexOfPlatform)
          val _tmpClientSeq: Long
          _tmpClientSeq = _stmt.getLong(_columnIndexOfClientSeq)
          val _tmpMemoryUnitId: String
          _tmpMemoryUnitId = _stmt.getText(_columnIndexOfMemoryUnitId)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpContentId: Long
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId)
          val _tmpDimension: String
          _tmpDimension = _stmt.getText(_columnIndexOfDimension)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpClientOccurredAt: String
          _tmpClientOccurredAt = _stmt.getText(_columnIndexOfClientOccurredAt)
          val _tmpServerReceivedAt: String?
          if (_stmt.isNull(_columnIndexOfServerReceivedAt)) {
            _tmpServerReceivedAt = null
          } else {
            _tmpServerReceivedAt = _stmt.getText(_columnIndexOfServerReceivedAt)
          }
          val _tmpQuestionType: String
          _tmpQuestionType = _stmt.getText(_columnIndexOfQuestionType)
          val _tmpPromptRef: String?
          if (_stmt.isNull(_columnIndexOfPromptRef)) {
            _tmpPromptRef = null
          } else {
            _tmpPromptRef = _stmt.getText(_columnIndexOfPromptRef)
          }
          val _tmpUserAnswer: String?
          if (_stmt.isNull(_columnIndexOfUserAnswer)) {
            _tmpUserAnswer = null
          } else {
            _tmpUserAnswer = _stmt.getText(_columnIndexOfUserAnswer)
          }
          val _tmpCorrectAnswer: String?
          if (_stmt.isNull(_columnIndexOfCorrectAnswer)) {
            _tmpCorrectAnswer = null
          } else {
            _tmpCorrectAnswer = _stmt.getText(_columnIndexOfCorrectAnswer)
          }
          val _tmpVerdict: String
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          val _tmpRawRating: Int
          _tmpRawRating = _stmt.getLong(_columnIndexOfRawRating).toInt()
          val _tmpNormalizedRating: Int
          _tmpNormalizedRating = _stmt.getLong(_columnIndexOfNormalizedRating).toInt()
          val _tmpSurface: String
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          val _tmpLatencyMs: Int?
          if (_stmt.isNull(_columnIndexOfLatencyMs)) {
            _tmpLatencyMs = null
          } else {
            _tmpLatencyMs = _stmt.getLong(_columnIndexOfLatencyMs).toInt()
          }
          val _tmpHintUsed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHintUsed).toInt()
          // hintUsed is decoded with the same non-zero rule as in pending.
          _tmpHintUsed = _tmp != 0
          val _tmpStateBefore: String?
          if (_stmt.isNull(_columnIndexOfStateBefore)) {
            _tmpStateBefore = null
          } else {
            _tmpStateBefore = _stmt.getText(_columnIndexOfStateBefore)
          }
          val _tmpStateAfter: String?
          if (_stmt.isNull(_columnIndexOfStateAfter)) {
            _tmpStateAfter = null
          } else {
            _tmpStateAfter = _stmt.getText(_columnIndexOfStateAfter)
          }
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpSchedulerVersion: String
          _tmpSchedulerVersion = _stmt.getText(_columnIndexOfSchedulerVersion)
          val _tmpGradingVersion: String
          _tmpGradingVersion = _stmt.getText(_columnIndexOfGradingVersion)
          val _tmpExperimentId: String?
          if (_stmt.isNull(_columnIndexOfExperimentId)) {
            _tmpExperimentId = null
          } else {
            _tmpExperimentId = _stmt.getText(_columnIndexOfExperimentId)
          }
          val _tmpVariant: String?
          if (_stmt.isNull(_columnIndexOfVariant)) {
            _tmpVariant = null
          } else {
            _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          }
          val _tmpErrorType: String?
          if (_stmt.isNull(_columnIndexOfErrorType)) {
            _tmpErrorType = null
          } else {
            _tmpErrorType = _stmt.getText(_columnIndexOfErrorType)
          }
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          val _tmpSchedulerApplied: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSchedulerApplied).toInt()
          _tmpSchedulerApplied = _tmp_1 != 0
          // Positional construction again; keep it in step with both the entity and the copy in
          // pending.
          _item =
              ReviewLogEntry(_tmpUuid,_tmpUserId,_tmpDeviceId,_tmpPlatform,_tmpClientSeq,_tmpMemoryUnitId,_tmpContentType,_tmpContentId,_tmpDimension,_tmpSessionId,_tmpClientOccurredAt,_tmpServerReceivedAt,_tmpQuestionType,_tmpPromptRef,_tmpUserAnswer,_tmpCorrectAnswer,_tmpVerdict,_tmpRawRating,_tmpNormalizedRating,_tmpSurface,_tmpLatencyMs,_tmpHintUsed,_tmpStateBefore,_tmpStateAfter,_tmpAppVersion,_tmpSchedulerVersion,_tmpGradingVersion,_tmpExperimentId,_tmpVariant,_tmpErrorType,_tmpSyncedAt,_tmpSchedulerApplied)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts unsynced rows for one content type and content id. Unlike the pending queries, it does
   * not restrict content_type to a fixed set, so any type passed in, including 'word', is counted.
   */
  public override suspend fun pendingCount(type: String, id: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM review_log WHERE synced_at IS NULL AND content_type = ? AND content_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 is the content type and placeholder 2 the content id, matching their order
        // in the WHERE clause.
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        val _result: Int
        // COUNT(*) always returns one row, 0 when nothing matches. The else branch's 0 covers only
        // the case where step reports no row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a Long and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in the log, synced or not.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM review_log"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the id of the memory unit for one content type, content id and dimension, or null when
   * none exists. The statement binds contentType first even though the method takes contentId
   * first, so the indices follow the WHERE clause and not the parameter list.
   */
  public override suspend fun unitId(
    contentId: Long,
    dimension: String,
    contentType: String,
  ): String? {
    // LIMIT 1 with no ORDER BY means that, if several units share the same triple, the database
    // may return any one of them.
    val _sql: String = "SELECT id FROM memory_units WHERE content_type = ? AND content_id = ? AND dimension = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, contentType)
        _argIndex = 2
        _stmt.bindLong(_argIndex, contentId)
        _argIndex = 3
        _stmt.bindText(_argIndex, dimension)
        val _result: String?
        if (_stmt.step()) {
          // The id column is checked for NULL before being read; the else branch further down
          // covers the case where no unit matches.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets synced_at to at for every row whose uuid is in uuids. The SQL is built per call because
   * the IN list needs one placeholder per uuid: for three uuids it becomes UPDATE review_log SET
   * synced_at = ? WHERE uuid IN (?,?,?).
   */
  public override suspend fun markSynced(uuids: List<String>, at: String) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE review_log SET synced_at = ")
    _stringBuilder.append("?")
    // appendPlaceholders writes one comma-separated ? for each uuid between the parentheses, so
    // the statement's parameter count is always uuids.size plus one.
    _stringBuilder.append(" WHERE uuid IN (")
    val _inputSize: Int = uuids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The update runs in a write transaction, so either all listed rows receive the timestamp or
    // none do.
    performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 is the timestamp; the uuids therefore start at index 2, and with three
        // uuids they take indices 2, 3 and 4.
        _stmt.bindText(_argIndex, at)
        _argIndex = 2
        // Uuids are bound in list order. A duplicate uuid takes up an extra placeholder but
        // matches the same row, and a uuid not in the table matches nothing.
        for (_item: String in uuids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step executes the UPDATE. The WHERE clause has no synced_at IS NULL check, so
        // rows that were already synced get their timestamp overwritten.
        _stmt.step()
      } finally {
        _stmt.close()
      }
      Unit
    }
  }

  /**
   * Room reads this list to learn which type converters the DAO needs.
   */
  public companion object {
    /**
     * Every column maps to a String, Long, Int or Boolean handled inline above, so no type
     * converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
