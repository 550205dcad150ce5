/*
 * Implements ScenePhraseDao on a RoomDatabase: one write path upserts a GuestPhraseProgress row
 * into guest_phrase_progress, and four read paths turn rows from guest_phrase_progress or
 * guest_grammar_progress back into entity objects. Every method runs its SQL through
 * performSuspending, so it must be called from a coroutine. The write runs in a transaction, and
 * the reads run read-only without one. Each read prepares a statement, looks up every column index
 * by name once, and steps through the rows. It turns SQL NULL into Kotlin null for the optional
 * columns and closes the statement in a finally block. The only state shared between calls is the
 * database handle and the upsert adapter, both set once in init.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrefen.japanese.data.db.entity.GuestGrammarProgress
import com.pelrefen.japanese.data.db.entity.GuestPhraseProgress
import kotlin.reflect.KClass

/**
 * Instances keep only the database handle and the upsert adapter, both assigned once in init and
 * never reassigned, so no call leaves state behind for the next one.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
@StabilityInferred(parameters = 0)
public class ScenePhraseDao_Impl(
  __db: RoomDatabase,
) : ScenePhraseDao {
  /**
   * Database that every method borrows a connection from through performSuspending; assigned in
   * init from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call, pairing an INSERT with an UPDATE so one
   * call covers both new and already stored phrase ids.
   */
  private val __upsertAdapterOfGuestPhraseProgress: EntityUpsertAdapter<GuestPhraseProgress>
  init {
    this.__db = __db
    // Upsert: tries the insert first, falls back to the update keyed by phrase_id.
    this.__upsertAdapterOfGuestPhraseProgress = EntityUpsertAdapter<GuestPhraseProgress>(object : EntityInsertAdapter<GuestPhraseProgress>() {
      // Thirteen placeholders in the same column order that bind fills them; adding a column to
      // GuestPhraseProgress means changing this list, both bind bodies and the UPDATE together.
      protected override fun createQuery(): String = "INSERT INTO `guest_phrase_progress` (`phrase_id`,`status`,`ease_factor`,`interval_days`,`repetitions`,`stability`,`difficulty`,`lapses`,`last_reviewed_at`,`next_review_at`,`created_at`,`updated_at`,`synced_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds by 1-based position, so index n must match the nth column named in the INSERT;
      // non-null fields are bound directly, nullable ones through a null check first.
      protected override fun bind(statement: SQLiteStatement, entity: GuestPhraseProgress) {
        statement.bindLong(1, entity.phraseId)
        statement.bindText(2, entity.status)
        statement.bindDouble(3, entity.easeFactor)
        // Int fields are widened with toLong(), which never changes their value.
        statement.bindLong(4, entity.intervalDays.toLong())
        statement.bindLong(5, entity.repetitions.toLong())
        // A missing stability binds SQL NULL instead of a number, which lets the readers below
        // tell an unset value apart from a stored 0.0.
        val _tmpStability: Double? = entity.stability
        if (_tmpStability == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpStability)
        }
        val _tmpDifficulty: Double? = entity.difficulty
        if (_tmpDifficulty == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpDifficulty)
        }
        statement.bindLong(8, entity.lapses.toLong())
        val _tmpLastReviewedAt: String? = entity.lastReviewedAt
        if (_tmpLastReviewedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastReviewedAt)
        }
        val _tmpNextReviewAt: String? = entity.nextReviewAt
        if (_tmpNextReviewAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpNextReviewAt)
        }
        // created_at and updated_at are non-null text bound without a check; the caller must
        // supply both, since nothing in this class stamps a time.
        statement.bindText(11, entity.createdAt)
        statement.bindText(12, entity.updatedAt)
        val _tmpSyncedAt: String? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSyncedAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<GuestPhraseProgress>() {
      // Sets every column, phrase_id included, and selects the row with a fourteenth placeholder;
      // because both are bound from the same phraseId, the key itself never changes through this
      // statement.
      protected override fun createQuery(): String = "UPDATE `guest_phrase_progress` SET `phrase_id` = ?,`status` = ?,`ease_factor` = ?,`interval_days` = ?,`repetitions` = ?,`stability` = ?,`difficulty` = ?,`lapses` = ?,`last_reviewed_at` = ?,`next_review_at` = ?,`created_at` = ?,`updated_at` = ?,`synced_at` = ? WHERE `phrase_id` = ?"

      // Positions 1 to 13 repeat the insert binding exactly, so the two bind bodies must be edited
      // in step.
      protected override fun bind(statement: SQLiteStatement, entity: GuestPhraseProgress) {
        statement.bindLong(1, entity.phraseId)
        statement.bindText(2, entity.status)
        statement.bindDouble(3, entity.easeFactor)
        statement.bindLong(4, entity.intervalDays.toLong())
        statement.bindLong(5, entity.repetitions.toLong())
        val _tmpStability: Double? = entity.stability
        if (_tmpStability == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpStability)
        }
        val _tmpDifficulty: Double? = entity.difficulty
        if (_tmpDifficulty == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpDifficulty)
        }
        statement.bindLong(8, entity.lapses.toLong())
        val _tmpLastReviewedAt: String? = entity.lastReviewedAt
        if (_tmpLastReviewedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastReviewedAt)
        }
        val _tmpNextReviewAt: String? = entity.nextReviewAt
        if (_tmpNextReviewAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpNextReviewAt)
        }
        statement.bindText(11, entity.createdAt)
        statement.bindText(12, entity.updatedAt)
        val _tmpSyncedAt: String? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSyncedAt)
        }
        // Position 14 fills the WHERE clause: with phraseId 42 the statement rewrites only the row
        // whose phrase_id is 42.
        statement.bindLong(14, entity.phraseId)
      }
    })
  }

  /**
   * isReadOnly false and inTransaction true, so the insert attempt and any fallback update happen
   * inside one transaction; any exception the adapter does not absorb reaches the caller.
   */
  public override suspend fun upsert(row: GuestPhraseProgress): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfGuestPhraseProgress.upsert(_connection, row)
  }

  /**
   * Returns every phrase progress row in whatever order SQLite yields them, as the query has no
   * ORDER BY; an empty table gives an empty list.
   */
  public override suspend fun all(): List<GuestPhraseProgress> {
    val _sql: String = "SELECT * FROM guest_phrase_progress"
    // The flags mean read-only and no transaction; the lambda's last expression becomes the
    // method's return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally below closes the statement even when a column lookup or a row conversion
      // throws.
      try {
        // Indices are resolved by name once, before stepping; because SELECT * ties positions to
        // the table definition, getColumnIndexOrThrow fails fast on a missing column instead of
        // reading the wrong slot.
        val _columnIndexOfPhraseId: Int = getColumnIndexOrThrow(_stmt, "phrase_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "ease_factor")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "interval_days")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "last_reviewed_at")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "next_review_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: MutableList<GuestPhraseProgress> = mutableListOf()
        // step() advances one row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: GuestPhraseProgress
          val _tmpPhraseId: Long
          _tmpPhraseId = _stmt.getLong(_columnIndexOfPhraseId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpIntervalDays: Int
          // Integer columns are read as Long and narrowed with toInt(); a stored value outside the
          // Int range keeps only its low 32 bits, so 4294967297 would become 1.
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          // The isNull test comes first so that a NULL stability becomes Kotlin null rather than
          // the 0.0 that reading NULL as a double yields.
          val _tmpStability: Double?
          if (_stmt.isNull(_columnIndexOfStability)) {
            _tmpStability = null
          } else {
            _tmpStability = _stmt.getDouble(_columnIndexOfStability)
          }
          val _tmpDifficulty: Double?
          if (_stmt.isNull(_columnIndexOfDifficulty)) {
            _tmpDifficulty = null
          } else {
            _tmpDifficulty = _stmt.getDouble(_columnIndexOfDifficulty)
          }
          val _tmpLapses: Int
          _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
          val _tmpLastReviewedAt: String?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getText(_columnIndexOfLastReviewedAt)
          }
          val _tmpNextReviewAt: String?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getText(_columnIndexOfNextReviewAt)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          // Constructor arguments are positional, so their order must match the
          // GuestPhraseProgress parameter list.
          _item = GuestPhraseProgress(_tmpPhraseId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpStability,_tmpDifficulty,_tmpLapses,_tmpLastReviewedAt,_tmpNextReviewAt,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item)
        }
        // The filled list is what performSuspending returns, after the finally has closed the
        // statement.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the grammar table, not the phrase table; the mapping matches all() except for two extra
   * integer columns, and no ORDER BY means no guaranteed order.
   */
  public override suspend fun allGrammar(): List<GuestGrammarProgress> {
    val _sql: String = "SELECT * FROM guest_grammar_progress"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGrammarId: Int = getColumnIndexOrThrow(_stmt, "grammar_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "ease_factor")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "interval_days")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
        // relearn_sessions and example_cursor appear only on grammar rows and are non-null
        // integers, narrowed with toInt() like the others.
        val _columnIndexOfRelearnSessions: Int = getColumnIndexOrThrow(_stmt, "relearn_sessions")
        val _columnIndexOfExampleCursor: Int = getColumnIndexOrThrow(_stmt, "example_cursor")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "last_reviewed_at")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "next_review_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: MutableList<GuestGrammarProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestGrammarProgress
          val _tmpGrammarId: Long
          _tmpGrammarId = _stmt.getLong(_columnIndexOfGrammarId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          val _tmpStability: Double?
          if (_stmt.isNull(_columnIndexOfStability)) {
            _tmpStability = null
          } else {
            _tmpStability = _stmt.getDouble(_columnIndexOfStability)
          }
          val _tmpDifficulty: Double?
          if (_stmt.isNull(_columnIndexOfDifficulty)) {
            _tmpDifficulty = null
          } else {
            _tmpDifficulty = _stmt.getDouble(_columnIndexOfDifficulty)
          }
          val _tmpLapses: Int
          _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
          val _tmpRelearnSessions: Int
          _tmpRelearnSessions = _stmt.getLong(_columnIndexOfRelearnSessions).toInt()
          val _tmpExampleCursor: Int
          _tmpExampleCursor = _stmt.getLong(_columnIndexOfExampleCursor).toInt()
          val _tmpLastReviewedAt: String?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getText(_columnIndexOfLastReviewedAt)
          }
          val _tmpNextReviewAt: String?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getText(_columnIndexOfNextReviewAt)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          // Fifteen positional arguments: the thirteen fields shared with phrase rows, with
          // relearnSessions and exampleCursor placed right after lapses.
          _item = GuestGrammarProgress(_tmpGrammarId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpStability,_tmpDifficulty,_tmpLapses,_tmpRelearnSessions,_tmpExampleCursor,_tmpLastReviewedAt,_tmpNextReviewAt,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one phrase's progress by phrase_id and returns null when no row has that id.
   */
  public override suspend fun progress(id: Long): GuestPhraseProgress? {
    val _sql: String = "SELECT * FROM guest_phrase_progress WHERE phrase_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The parameter is bound before the first step, because a prepared statement runs with
        // whatever values are bound when it executes.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfPhraseId: Int = getColumnIndexOrThrow(_stmt, "phrase_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "ease_factor")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "interval_days")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "last_reviewed_at")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "next_review_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: GuestPhraseProgress?
        if (_stmt.step()) {
          val _tmpPhraseId: Long
          _tmpPhraseId = _stmt.getLong(_columnIndexOfPhraseId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          val _tmpStability: Double?
          if (_stmt.isNull(_columnIndexOfStability)) {
            _tmpStability = null
          } else {
            _tmpStability = _stmt.getDouble(_columnIndexOfStability)
          }
          val _tmpDifficulty: Double?
          if (_stmt.isNull(_columnIndexOfDifficulty)) {
            _tmpDifficulty = null
          } else {
            _tmpDifficulty = _stmt.getDouble(_columnIndexOfDifficulty)
          }
          val _tmpLapses: Int
          _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
          val _tmpLastReviewedAt: String?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getText(_columnIndexOfLastReviewedAt)
          }
          val _tmpNextReviewAt: String?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getText(_columnIndexOfNextReviewAt)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          _result = GuestPhraseProgress(_tmpPhraseId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpStability,_tmpDifficulty,_tmpLapses,_tmpLastReviewedAt,_tmpNextReviewAt,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncedAt)
        } else {
          // A missing row yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches progress for a batch of phrase ids in one query; ids without a row are simply absent,
   * and the result is not ordered to match ids.
   */
  public override suspend fun progress(ids: List<Long>): List<GuestPhraseProgress> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL text is built on every call because the number of placeholders follows ids.size.
    _stringBuilder.append("SELECT * FROM guest_phrase_progress WHERE phrase_id IN (")
    val _inputSize: Int = ids.size
    // Appends one comma-separated ? per id, so three ids produce IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1 in list order, so ids[0] binds to 1 and ids[2] to 3; a
        // duplicate id binds twice but still matches its row once, because IN only tests
        // membership.
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfPhraseId: Int = getColumnIndexOrThrow(_stmt, "phrase_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "ease_factor")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "interval_days")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "last_reviewed_at")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "next_review_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: MutableList<GuestPhraseProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: GuestPhraseProgress
          val _tmpPhraseId: Long
          _tmpPhraseId = _stmt.getLong(_columnIndexOfPhraseId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          val _tmpStability: Double?
          if (_stmt.isNull(_columnIndexOfStability)) {
            _tmpStability = null
          } else {
            _tmpStability = _stmt.getDouble(_columnIndexOfStability)
          }
          val _tmpDifficulty: Double?
          if (_stmt.isNull(_columnIndexOfDifficulty)) {
            _tmpDifficulty = null
          } else {
            _tmpDifficulty = _stmt.getDouble(_columnIndexOfDifficulty)
          }
          val _tmpLapses: Int
          _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
          val _tmpLastReviewedAt: String?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getText(_columnIndexOfLastReviewedAt)
          }
          val _tmpNextReviewAt: String?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getText(_columnIndexOfNextReviewAt)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          // Named _item_1 to stay distinct from _item, the loop variable that bound the ids above.
          _item_1 = GuestPhraseProgress(_tmpPhraseId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpStability,_tmpDifficulty,_tmpLapses,_tmpLastReviewedAt,_tmpNextReviewAt,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column here maps to Long, Int, Double or String, so no type converter
     * classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
