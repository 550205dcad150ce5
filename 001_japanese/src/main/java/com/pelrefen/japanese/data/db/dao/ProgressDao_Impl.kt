/*
 * Implements ProgressDao on a RoomDatabase for guest_word_progress. Reads prepare one statement
 * on a read-only connection and map each row into GuestWordProgress by column name; writes run on
 * a writable connection inside a transaction. The two insert adapters differ only in the conflict
 * clause (OR REPLACE for upsertProgress, OR IGNORE for insertProgressIfAbsent). upsertSchedule is
 * the interface's own default method, run inside one transaction so its insert and update commit
 * together.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import kotlin.reflect.KClass

/**
 * Every method gets its connection through Room's performSuspending or
 * performInTransactionSuspending inside the call, so no statement or connection is held between
 * calls; the three fields set in init are the only state.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ProgressDao_Impl(
  __db: RoomDatabase,
) : ProgressDao {
  /**
   * The one database every method draws connections from; it is assigned once in init and never
   * replaced.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter used only by upsertProgress.
   */
  private val __insertAdapterOfGuestWordProgress: EntityInsertAdapter<GuestWordProgress>

  /**
   * Second insert adapter, used only by insertProgressIfAbsent; the _1 suffix only keeps it apart
   * from the first.
   */
  private val __insertAdapterOfGuestWordProgress_1: EntityInsertAdapter<GuestWordProgress>
  /**
   * Both adapters are built once per DAO instance and reused by every later insert call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfGuestWordProgress = ProgressInsertOrReplaceAdapter()
    this.__insertAdapterOfGuestWordProgress_1 = ProgressInsertOrIgnoreAdapter()
  }

  /**
   * Runs on a writable connection inside a transaction; the adapter, not this method, decides what
   * happens when the row already exists.
   */
  public override suspend fun upsertProgress(progress: GuestWordProgress): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGuestWordProgress.insert(_connection, progress)
  }

  /**
   * Same path as upsertProgress but through the second adapter, so the two methods differ only in
   * how their adapters treat an existing row.
   */
  public override suspend fun insertProgressIfAbsent(progress: GuestWordProgress): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGuestWordProgress_1.insert(_connection, progress)
  }

  /**
   * super@ProgressDao_Impl calls the body that ProgressDao itself defines; a plain call would
   * re-enter this override. Wrapping it in performInTransactionSuspending makes all its writes
   * commit together, or roll back together if any of them throws.
   */
  public override suspend fun upsertSchedule(progress: GuestWordProgress): Unit = performInTransactionSuspending(__db) {
    super@ProgressDao_Impl.upsertSchedule(progress)
  }

  /**
   * Reads at most one row: step is called once, so if several rows shared a word_id only the first
   * one SQLite returns would be mapped.
   */
  public override suspend fun getProgress(wordId: Long): GuestWordProgress? {
    // SELECT * ties column positions to the table layout, so the code below looks up each column
    // by name instead of assuming an order.
    val _sql: String = "SELECT * FROM guest_word_progress WHERE word_id = ?"
    // Read-only connection with no transaction, the pattern every query in this class follows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement whether the mapping succeeds or a lookup
      // throws.
      try {
        var _argIndex: Int = 1
        // Parameters are bound starting at index 1, the first placeholder in the SQL.
        _stmt.bindLong(_argIndex, wordId)
        // Each lookup throws if its column is missing, so a table lacking any of these 21 columns
        // fails before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        // status is the column most queries here filter on, and the mapping reads it as non-null
        // text.
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "ease_factor")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "interval_days")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        // next_review_at and last_reviewed_at are text timestamps that the queries below compare
        // as strings.
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "next_review_at")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correct_count")
        val _columnIndexOfIncorrectCount: Int = getColumnIndexOrThrow(_stmt, "incorrect_count")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "is_favorite")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfNoteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "note_updated_at")
        val _columnIndexOfFavoriteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "favorite_updated_at")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "last_reviewed_at")
        val _columnIndexOfAvgResponseMs: Int = getColumnIndexOrThrow(_stmt, "avg_response_ms")
        val _columnIndexOfDifficultyScore: Int = getColumnIndexOrThrow(_stmt, "difficulty_score")
        val _columnIndexOfLastMode: Int = getColumnIndexOrThrow(_stmt, "last_mode")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfSelfAssessed: Int = getColumnIndexOrThrow(_stmt, "self_assessed")
        val _columnIndexOfTotalReps: Int = getColumnIndexOrThrow(_stmt, "total_reps")
        // Declared without a value and assigned on exactly one branch, so the compiler checks that
        // both paths set it.
        val _result: GuestWordProgress?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpStatus: String
          // status is read without an isNull check, as are id, word_id, ease_factor and the
          // counters; only the nullable fields below test for NULL first.
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpIntervalDays: Int
          // Stored as a 64-bit integer and narrowed with toInt; a value beyond the Int range would
          // wrap.
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          val _tmpNextReviewAt: String?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getText(_columnIndexOfNextReviewAt)
          }
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpIncorrectCount: Int
          _tmpIncorrectCount = _stmt.getLong(_columnIndexOfIncorrectCount).toInt()
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          // Any nonzero stored integer reads as true, so 2 gives true and only 0 gives false.
          _tmpIsFavorite = _tmp != 0
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpNoteUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfNoteUpdatedAt)) {
            _tmpNoteUpdatedAt = null
          } else {
            _tmpNoteUpdatedAt = _stmt.getText(_columnIndexOfNoteUpdatedAt)
          }
          val _tmpFavoriteUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfFavoriteUpdatedAt)) {
            _tmpFavoriteUpdatedAt = null
          } else {
            _tmpFavoriteUpdatedAt = _stmt.getText(_columnIndexOfFavoriteUpdatedAt)
          }
          val _tmpLastReviewedAt: String?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getText(_columnIndexOfLastReviewedAt)
          }
          val _tmpAvgResponseMs: Int?
          if (_stmt.isNull(_columnIndexOfAvgResponseMs)) {
            _tmpAvgResponseMs = null
          } else {
            // avg_response_ms is nullable: NULL stays null, and any other value is narrowed to
            // Int.
            _tmpAvgResponseMs = _stmt.getLong(_columnIndexOfAvgResponseMs).toInt()
          }
          val _tmpDifficultyScore: Double?
          if (_stmt.isNull(_columnIndexOfDifficultyScore)) {
            _tmpDifficultyScore = null
          } else {
            _tmpDifficultyScore = _stmt.getDouble(_columnIndexOfDifficultyScore)
          }
          val _tmpLastMode: String?
          if (_stmt.isNull(_columnIndexOfLastMode)) {
            _tmpLastMode = null
          } else {
            _tmpLastMode = _stmt.getText(_columnIndexOfLastMode)
          }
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
          val _tmpSelfAssessed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSelfAssessed).toInt()
          // self_assessed follows the same zero or nonzero rule as is_favorite.
          _tmpSelfAssessed = _tmp_1 != 0
          val _tmpTotalReps: Int
          _tmpTotalReps = _stmt.getLong(_columnIndexOfTotalReps).toInt()
          // The arguments are positional, so their order has to match the GuestWordProgress
          // constructor; adding a column means adding a read above and an argument here in the
          // matching place.
          _result = GuestWordProgress(_tmpId,_tmpWordId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpNextReviewAt,_tmpCorrectCount,_tmpIncorrectCount,_tmpIsFavorite,_tmpNote,_tmpNoteUpdatedAt,_tmpFavoriteUpdatedAt,_tmpLastReviewedAt,_tmpAvgResponseMs,_tmpDifficultyScore,_tmpLastMode,_tmpStability,_tmpDifficulty,_tmpSelfAssessed,_tmpTotalReps)
        } else {
          // No row for this wordId yields null, not an exception.
          _result = null
        }
        // The last expression of the lambda is the value performSuspending returns.
        _result
      } finally {
        // close runs on both paths; the returned object holds plain values, so nothing refers to
        // the statement afterwards.
        _stmt.close()
      }
    }
  }

  /**
   * Selects words due at or before now, excluding status 'new'. next_review_at is compared as
   * text, so it and now need one sortable format, and a NULL next_review_at never matches.
   * Earliest due comes first, and at most limit ids are returned.
   */
  public override suspend fun getReviewWordIds(now: String, limit: Int): List<Long> {
    // trimMargin strips each line up to its '|' and drops the blank first and last lines, leaving
    // plain SQL.
    val _sql: String = """
        |
        |      SELECT word_id FROM guest_word_progress
        |      WHERE next_review_at <= ? AND status != 'new'
        |      ORDER BY next_review_at ASC
        |      LIMIT ?
        |  
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, now)
        _argIndex = 2
        // The second placeholder is the LIMIT; in SQLite a negative limit means no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        // Each step yields one word_id from column 0, the only selected column, in the order the
        // SQL sorts them.
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        // Empty list when nothing is due.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same due filter as getReviewWordIds, narrowed by a subquery to words whose jlpt_level equals
   * level; a level that no word has returns an empty list.
   */
  public override suspend fun getReviewWordIdsByLevel(
    now: String,
    level: String,
    limit: Int,
  ): List<Long> {
    val _sql: String = """
        |
        |      SELECT word_id FROM guest_word_progress
        |      WHERE next_review_at <= ? AND status != 'new'
        |        AND word_id IN (SELECT id FROM words WHERE jlpt_level = ?)
        |      ORDER BY next_review_at ASC
        |      LIMIT ?
        |  
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Values are bound in placeholder order: now, then level, then limit.
        _stmt.bindText(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, level)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields one row, even on an empty table where it holds 0, so the 0 fallback
   * below only matters if step returns false.
   */
  public override suspend fun getReviewCount(now: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM guest_word_progress WHERE next_review_at <= ? AND status != 'new'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, now)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is narrowed from Long to Int.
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
   * Count form of getReviewWordIdsByLevel with no limit, so it can exceed the list that method
   * returns for the same now and level.
   */
  public override suspend fun getReviewCountByLevel(now: String, level: String): Int {
    val _sql: String = """
        |
        |      SELECT COUNT(*) FROM guest_word_progress
        |      WHERE next_review_at <= ? AND status != 'new'
        |        AND word_id IN (SELECT id FROM words WHERE jlpt_level = ?)
        |  
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, level)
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
   * Joins each due progress row to its word and groups by jlpt_level, giving one row per level
   * that has at least one due word; a level with none due is absent rather than 0. A progress row
   * whose word_id has no match in words is left out here, while getReviewCount still counts it.
   */
  public override suspend fun getDueReviewCountsByLevel(now: String): List<LevelDueRow> {
    val _sql: String = """
        |
        |      SELECT w.jlpt_level AS jlpt_level, COUNT(*) AS due_count
        |      FROM guest_word_progress p
        |      JOIN words w ON w.id = p.word_id
        |      WHERE p.next_review_at <= ? AND p.status != 'new'
        |      GROUP BY w.jlpt_level
        |  
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, now)
        // Positions are fixed by the SELECT list, jlpt_level first and due_count second;
        // reordering the SELECT without changing these would swap the fields.
        val _columnIndexOfLevel: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<LevelDueRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LevelDueRow
          val _tmpLevel: String
          _tmpLevel = _stmt.getText(_columnIndexOfLevel)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          // Example: two due words at level A and one at level B give one row (A, 2) and one row
          // (B, 1); there is no ORDER BY, so the row order is not fixed.
          _item = LevelDueRow(_tmpLevel,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Mastered here means status 'mastered' or 'expert'; getTotalMasteredCount and
   * getMasteredCountByLevel use the same set.
   */
  public override suspend fun getMasteredWordIds(): List<Long> {
    val _sql: String = "SELECT word_id FROM guest_word_progress WHERE status IN ('mastered', 'expert')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        // No ORDER BY, so the ids come back in whatever order SQLite produces.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the same rows that getMasteredWordIds returns.
   */
  public override suspend fun getTotalMasteredCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM guest_word_progress WHERE status IN ('mastered', 'expert')"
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
   * Same status set, limited by a subquery to words of the given level.
   */
  public override suspend fun getMasteredCountByLevel(level: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM guest_word_progress WHERE status IN ('mastered', 'expert') AND word_id IN (SELECT id FROM words WHERE jlpt_level = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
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
   * Only rows with is_favorite equal to 1; setFavorite writes 1 or 0, and toggleFavoriteVersioned
   * flips the flag with NOT, which also gives 1 or 0.
   */
  public override suspend fun getFavoriteWordIds(): List<Long> {
    val _sql: String = "SELECT word_id FROM guest_word_progress WHERE is_favorite = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A word counts as a mistake once incorrect_count is above 0; in this class only updateSchedule
   * writing a new count or clearAll takes it back out.
   */
  public override suspend fun getMistakeWordIds(): List<Long> {
    val _sql: String = "SELECT word_id FROM guest_word_progress WHERE incorrect_count > 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the same rows that getMistakeWordIds returns.
   */
  public override suspend fun getMistakeWordCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM guest_word_progress WHERE incorrect_count > 0"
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
   * Learned means any status except 'new' and 'suspected_known', so 'mastered' and 'expert' rows
   * are counted here too.
   */
  public override suspend fun getLearnedCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM guest_word_progress WHERE status NOT IN ('new', 'suspected_known')"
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
   * Same rule as getLearnedCount, limited to words of the given level.
   */
  public override suspend fun getLearnedCountByLevel(level: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM guest_word_progress WHERE status NOT IN ('new', 'suspected_known') AND word_id IN (SELECT id FROM words WHERE jlpt_level = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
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
   * A row qualifies if it has left 'new' or carries any note or favorite data. A 'new' row
   * favorited and then unfavorited through toggleFavoriteVersioned still qualifies because
   * favorite_updated_at stays set, and setNote with null keeps note_updated_at, so a cleared note
   * is included as well.
   */
  public override suspend fun getAllSyncProgress(): List<GuestWordProgress> {
    val _sql: String = "SELECT * FROM guest_word_progress WHERE status != 'new' OR note IS NOT NULL OR is_favorite=1 OR note_updated_at IS NOT NULL OR favorite_updated_at IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These lookups run once per query, not once per row, and each index is reused for every
        // row below.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "ease_factor")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "interval_days")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "next_review_at")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correct_count")
        val _columnIndexOfIncorrectCount: Int = getColumnIndexOrThrow(_stmt, "incorrect_count")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "is_favorite")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfNoteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "note_updated_at")
        val _columnIndexOfFavoriteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "favorite_updated_at")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "last_reviewed_at")
        val _columnIndexOfAvgResponseMs: Int = getColumnIndexOrThrow(_stmt, "avg_response_ms")
        val _columnIndexOfDifficultyScore: Int = getColumnIndexOrThrow(_stmt, "difficulty_score")
        val _columnIndexOfLastMode: Int = getColumnIndexOrThrow(_stmt, "last_mode")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfSelfAssessed: Int = getColumnIndexOrThrow(_stmt, "self_assessed")
        val _columnIndexOfTotalReps: Int = getColumnIndexOrThrow(_stmt, "total_reps")
        val _result: MutableList<GuestWordProgress> = mutableListOf()
        // The whole list is built in memory before the connection is released, so a large table
        // gives a large list.
        while (_stmt.step()) {
          val _item: GuestWordProgress
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          val _tmpNextReviewAt: String?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getText(_columnIndexOfNextReviewAt)
          }
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpIncorrectCount: Int
          _tmpIncorrectCount = _stmt.getLong(_columnIndexOfIncorrectCount).toInt()
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          // Same nonzero-is-true rule as in getProgress.
          _tmpIsFavorite = _tmp != 0
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpNoteUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfNoteUpdatedAt)) {
            _tmpNoteUpdatedAt = null
          } else {
            _tmpNoteUpdatedAt = _stmt.getText(_columnIndexOfNoteUpdatedAt)
          }
          val _tmpFavoriteUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfFavoriteUpdatedAt)) {
            _tmpFavoriteUpdatedAt = null
          } else {
            _tmpFavoriteUpdatedAt = _stmt.getText(_columnIndexOfFavoriteUpdatedAt)
          }
          val _tmpLastReviewedAt: String?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getText(_columnIndexOfLastReviewedAt)
          }
          val _tmpAvgResponseMs: Int?
          if (_stmt.isNull(_columnIndexOfAvgResponseMs)) {
            _tmpAvgResponseMs = null
          } else {
            // avg_response_ms is narrowed to Int like the counters, only after the NULL check.
            _tmpAvgResponseMs = _stmt.getLong(_columnIndexOfAvgResponseMs).toInt()
          }
          val _tmpDifficultyScore: Double?
          if (_stmt.isNull(_columnIndexOfDifficultyScore)) {
            _tmpDifficultyScore = null
          } else {
            _tmpDifficultyScore = _stmt.getDouble(_columnIndexOfDifficultyScore)
          }
          val _tmpLastMode: String?
          if (_stmt.isNull(_columnIndexOfLastMode)) {
            _tmpLastMode = null
          } else {
            _tmpLastMode = _stmt.getText(_columnIndexOfLastMode)
          }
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
          val _tmpSelfAssessed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSelfAssessed).toInt()
          _tmpSelfAssessed = _tmp_1 != 0
          val _tmpTotalReps: Int
          _tmpTotalReps = _stmt.getLong(_columnIndexOfTotalReps).toInt()
          // One object per row, in the order SQLite returns them, since there is no ORDER BY.
          _item = GuestWordProgress(_tmpId,_tmpWordId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpNextReviewAt,_tmpCorrectCount,_tmpIncorrectCount,_tmpIsFavorite,_tmpNote,_tmpNoteUpdatedAt,_tmpFavoriteUpdatedAt,_tmpLastReviewedAt,_tmpAvgResponseMs,_tmpDifficultyScore,_tmpLastMode,_tmpStability,_tmpDifficulty,_tmpSelfAssessed,_tmpTotalReps)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row except status 'new', with no note or favorite condition, so favorites on
   * words still marked 'new' are left out, unlike in getAllSyncProgress.
   */
  public override suspend fun getAllProgress(): List<GuestWordProgress> {
    // No ORDER BY, so the row order is whatever SQLite produces.
    val _sql: String = "SELECT * FROM guest_word_progress WHERE status != 'new'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "ease_factor")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "interval_days")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "next_review_at")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correct_count")
        val _columnIndexOfIncorrectCount: Int = getColumnIndexOrThrow(_stmt, "incorrect_count")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "is_favorite")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfNoteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "note_updated_at")
        val _columnIndexOfFavoriteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "favorite_updated_at")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "last_reviewed_at")
        val _columnIndexOfAvgResponseMs: Int = getColumnIndexOrThrow(_stmt, "avg_response_ms")
        val _columnIndexOfDifficultyScore: Int = getColumnIndexOrThrow(_stmt, "difficulty_score")
        val _columnIndexOfLastMode: Int = getColumnIndexOrThrow(_stmt, "last_mode")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfSelfAssessed: Int = getColumnIndexOrThrow(_stmt, "self_assessed")
        val _columnIndexOfTotalReps: Int = getColumnIndexOrThrow(_stmt, "total_reps")
        val _result: MutableList<GuestWordProgress> = mutableListOf()
        // This mapping matches getProgress field for field; a schema change has to be made in all
        // five mapping blocks of this class.
        while (_stmt.step()) {
          val _item: GuestWordProgress
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          val _tmpNextReviewAt: String?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getText(_columnIndexOfNextReviewAt)
          }
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpIncorrectCount: Int
          _tmpIncorrectCount = _stmt.getLong(_columnIndexOfIncorrectCount).toInt()
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpNoteUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfNoteUpdatedAt)) {
            _tmpNoteUpdatedAt = null
          } else {
            _tmpNoteUpdatedAt = _stmt.getText(_columnIndexOfNoteUpdatedAt)
          }
          val _tmpFavoriteUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfFavoriteUpdatedAt)) {
            _tmpFavoriteUpdatedAt = null
          } else {
            _tmpFavoriteUpdatedAt = _stmt.getText(_columnIndexOfFavoriteUpdatedAt)
          }
          val _tmpLastReviewedAt: String?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getText(_columnIndexOfLastReviewedAt)
          }
          val _tmpAvgResponseMs: Int?
          if (_stmt.isNull(_columnIndexOfAvgResponseMs)) {
            _tmpAvgResponseMs = null
          } else {
            _tmpAvgResponseMs = _stmt.getLong(_columnIndexOfAvgResponseMs).toInt()
          }
          val _tmpDifficultyScore: Double?
          if (_stmt.isNull(_columnIndexOfDifficultyScore)) {
            _tmpDifficultyScore = null
          } else {
            _tmpDifficultyScore = _stmt.getDouble(_columnIndexOfDifficultyScore)
          }
          val _tmpLastMode: String?
          if (_stmt.isNull(_columnIndexOfLastMode)) {
            _tmpLastMode = null
          } else {
            _tmpLastMode = _stmt.getText(_columnIndexOfLastMode)
          }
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
          val _tmpSelfAssessed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSelfAssessed).toInt()
          _tmpSelfAssessed = _tmp_1 != 0
          val _tmpTotalReps: Int
          _tmpTotalReps = _stmt.getLong(_columnIndexOfTotalReps).toInt()
          _item = GuestWordProgress(_tmpId,_tmpWordId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpNextReviewAt,_tmpCorrectCount,_tmpIncorrectCount,_tmpIsFavorite,_tmpNote,_tmpNoteUpdatedAt,_tmpFavoriteUpdatedAt,_tmpLastReviewedAt,_tmpAvgResponseMs,_tmpDifficultyScore,_tmpLastMode,_tmpStability,_tmpDifficulty,_tmpSelfAssessed,_tmpTotalReps)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getAllProgress limited to words whose jlpt_level equals level.
   */
  public override suspend fun getProgressByLevel(level: String): List<GuestWordProgress> {
    val _sql: String = """
        |
        |          SELECT * FROM guest_word_progress
        |          WHERE status != 'new'
        |            AND word_id IN (SELECT id FROM words WHERE jlpt_level = ?)
        |          
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is the level inside the subquery.
        _stmt.bindText(_argIndex, level)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "ease_factor")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "interval_days")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "next_review_at")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correct_count")
        val _columnIndexOfIncorrectCount: Int = getColumnIndexOrThrow(_stmt, "incorrect_count")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "is_favorite")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfNoteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "note_updated_at")
        val _columnIndexOfFavoriteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "favorite_updated_at")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "last_reviewed_at")
        val _columnIndexOfAvgResponseMs: Int = getColumnIndexOrThrow(_stmt, "avg_response_ms")
        val _columnIndexOfDifficultyScore: Int = getColumnIndexOrThrow(_stmt, "difficulty_score")
        val _columnIndexOfLastMode: Int = getColumnIndexOrThrow(_stmt, "last_mode")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfSelfAssessed: Int = getColumnIndexOrThrow(_stmt, "self_assessed")
        val _columnIndexOfTotalReps: Int = getColumnIndexOrThrow(_stmt, "total_reps")
        // Rows land in the list in SQLite's order; an unknown level gives an empty list.
        val _result: MutableList<GuestWordProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestWordProgress
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          val _tmpNextReviewAt: String?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getText(_columnIndexOfNextReviewAt)
          }
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpIncorrectCount: Int
          _tmpIncorrectCount = _stmt.getLong(_columnIndexOfIncorrectCount).toInt()
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          // is_favorite is read as a boolean here too, so any nonzero value is true.
          _tmpIsFavorite = _tmp != 0
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpNoteUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfNoteUpdatedAt)) {
            _tmpNoteUpdatedAt = null
          } else {
            _tmpNoteUpdatedAt = _stmt.getText(_columnIndexOfNoteUpdatedAt)
          }
          val _tmpFavoriteUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfFavoriteUpdatedAt)) {
            _tmpFavoriteUpdatedAt = null
          } else {
            _tmpFavoriteUpdatedAt = _stmt.getText(_columnIndexOfFavoriteUpdatedAt)
          }
          val _tmpLastReviewedAt: String?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getText(_columnIndexOfLastReviewedAt)
          }
          val _tmpAvgResponseMs: Int?
          if (_stmt.isNull(_columnIndexOfAvgResponseMs)) {
            _tmpAvgResponseMs = null
          } else {
            _tmpAvgResponseMs = _stmt.getLong(_columnIndexOfAvgResponseMs).toInt()
          }
          val _tmpDifficultyScore: Double?
          if (_stmt.isNull(_columnIndexOfDifficultyScore)) {
            _tmpDifficultyScore = null
          } else {
            _tmpDifficultyScore = _stmt.getDouble(_columnIndexOfDifficultyScore)
          }
          val _tmpLastMode: String?
          if (_stmt.isNull(_columnIndexOfLastMode)) {
            _tmpLastMode = null
          } else {
            _tmpLastMode = _stmt.getText(_columnIndexOfLastMode)
          }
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
          val _tmpSelfAssessed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSelfAssessed).toInt()
          _tmpSelfAssessed = _tmp_1 != 0
          val _tmpTotalReps: Int
          _tmpTotalReps = _stmt.getLong(_columnIndexOfTotalReps).toInt()
          _item = GuestWordProgress(_tmpId,_tmpWordId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpNextReviewAt,_tmpCorrectCount,_tmpIncorrectCount,_tmpIsFavorite,_tmpNote,_tmpNoteUpdatedAt,_tmpFavoriteUpdatedAt,_tmpLastReviewedAt,_tmpAvgResponseMs,_tmpDifficultyScore,_tmpLastMode,_tmpStability,_tmpDifficulty,_tmpSelfAssessed,_tmpTotalReps)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Learned words of one level, most recently reviewed first. last_reviewed_at IS NULL is 0 for
   * reviewed rows and 1 for never-reviewed rows, so the never-reviewed rows come last. Example:
   * words reviewed at 09:00, at 11:00 and never come out as the 11:00 word, then the 09:00 word,
   * then the unreviewed one.
   */
  public override suspend fun getRecentlyLearnedIdsByLevel(level: String, limit: Int): List<Long> {
    val _sql: String = """
        |
        |          SELECT p.word_id FROM guest_word_progress p
        |          JOIN words w ON w.id = p.word_id
        |          WHERE w.jlpt_level = ?
        |            AND p.status NOT IN ('new', 'suspected_known')
        |          ORDER BY p.last_reviewed_at IS NULL, p.last_reviewed_at DESC
        |          LIMIT ?
        |          
        """.trimMargin()
    // Read-only connection with no transaction, like the other queries.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        // The LIMIT placeholder, bound as a Long.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        // Fewer than limit ids when the level has fewer learned words.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Learned words of one level that were never reviewed, or were last reviewed before startOfToday
   * by text comparison. They are sorted by next_review_at with NULLs last, then by word_id, so
   * rows with equal due times come out in a fixed order. Example: with startOfToday at midnight, a
   * word reviewed yesterday is kept and one reviewed this morning is dropped.
   */
  public override suspend fun getWorkoutBacklogIds(
    level: String,
    startOfToday: String,
    limit: Int,
  ): List<Long> {
    val _sql: String = """
        |
        |          SELECT p.word_id FROM guest_word_progress p
        |          JOIN words w ON w.id = p.word_id
        |          WHERE w.jlpt_level = ?
        |            AND p.status NOT IN ('new', 'suspected_known')
        |            AND (p.last_reviewed_at IS NULL OR p.last_reviewed_at < ?)
        |          ORDER BY p.next_review_at IS NULL, p.next_review_at ASC, p.word_id ASC
        |          LIMIT ?
        |          
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        // startOfToday fills the second placeholder, the last_reviewed_at cutoff; it must use the
        // same text format as the stored timestamps for < to mean earlier.
        _stmt.bindText(_argIndex, startOfToday)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        // Empty list when every learned word of the level has already been reviewed today.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps rows whose note is non-null and not blank after TRIM, which strips spaces, so a note of
   * only spaces is skipped. Rows are sorted newest first by last_reviewed_at, falling back to
   * next_review_at; rows with neither fall back to the empty string, which sorts below any other
   * text and so comes last.
   */
  public override suspend fun getProgressWithNotes(): List<GuestWordProgress> {
    val _sql: String = """
        |
        |          SELECT * FROM guest_word_progress
        |          WHERE note IS NOT NULL AND TRIM(note) != ''
        |          ORDER BY COALESCE(last_reviewed_at, next_review_at, '') DESC
        |      
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "ease_factor")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "interval_days")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "next_review_at")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correct_count")
        val _columnIndexOfIncorrectCount: Int = getColumnIndexOrThrow(_stmt, "incorrect_count")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "is_favorite")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfNoteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "note_updated_at")
        val _columnIndexOfFavoriteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "favorite_updated_at")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "last_reviewed_at")
        val _columnIndexOfAvgResponseMs: Int = getColumnIndexOrThrow(_stmt, "avg_response_ms")
        val _columnIndexOfDifficultyScore: Int = getColumnIndexOrThrow(_stmt, "difficulty_score")
        val _columnIndexOfLastMode: Int = getColumnIndexOrThrow(_stmt, "last_mode")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfSelfAssessed: Int = getColumnIndexOrThrow(_stmt, "self_assessed")
        val _columnIndexOfTotalReps: Int = getColumnIndexOrThrow(_stmt, "total_reps")
        // The same mapping as getProgress is applied to each row.
        val _result: MutableList<GuestWordProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestWordProgress
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEaseFactor: Double
          _tmpEaseFactor = _stmt.getDouble(_columnIndexOfEaseFactor)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpRepetitions: Int
          _tmpRepetitions = _stmt.getLong(_columnIndexOfRepetitions).toInt()
          val _tmpNextReviewAt: String?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getText(_columnIndexOfNextReviewAt)
          }
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpIncorrectCount: Int
          _tmpIncorrectCount = _stmt.getLong(_columnIndexOfIncorrectCount).toInt()
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          // Same boolean rule for is_favorite as in every other mapping here.
          _tmpIsFavorite = _tmp != 0
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpNoteUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfNoteUpdatedAt)) {
            _tmpNoteUpdatedAt = null
          } else {
            _tmpNoteUpdatedAt = _stmt.getText(_columnIndexOfNoteUpdatedAt)
          }
          val _tmpFavoriteUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfFavoriteUpdatedAt)) {
            _tmpFavoriteUpdatedAt = null
          } else {
            _tmpFavoriteUpdatedAt = _stmt.getText(_columnIndexOfFavoriteUpdatedAt)
          }
          val _tmpLastReviewedAt: String?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getText(_columnIndexOfLastReviewedAt)
          }
          val _tmpAvgResponseMs: Int?
          if (_stmt.isNull(_columnIndexOfAvgResponseMs)) {
            _tmpAvgResponseMs = null
          } else {
            _tmpAvgResponseMs = _stmt.getLong(_columnIndexOfAvgResponseMs).toInt()
          }
          val _tmpDifficultyScore: Double?
          if (_stmt.isNull(_columnIndexOfDifficultyScore)) {
            _tmpDifficultyScore = null
          } else {
            _tmpDifficultyScore = _stmt.getDouble(_columnIndexOfDifficultyScore)
          }
          val _tmpLastMode: String?
          if (_stmt.isNull(_columnIndexOfLastMode)) {
            _tmpLastMode = null
          } else {
            _tmpLastMode = _stmt.getText(_columnIndexOfLastMode)
          }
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
          val _tmpSelfAssessed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSelfAssessed).toInt()
          _tmpSelfAssessed = _tmp_1 != 0
          val _tmpTotalReps: Int
          _tmpTotalReps = _stmt.getLong(_columnIndexOfTotalReps).toInt()
          _item = GuestWordProgress(_tmpId,_tmpWordId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpNextReviewAt,_tmpCorrectCount,_tmpIncorrectCount,_tmpIsFavorite,_tmpNote,_tmpNoteUpdatedAt,_tmpFavoriteUpdatedAt,_tmpLastReviewedAt,_tmpAvgResponseMs,_tmpDifficultyScore,_tmpLastMode,_tmpStability,_tmpDifficulty,_tmpSelfAssessed,_tmpTotalReps)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites twelve scheduling columns of the row with this word_id and leaves id, is_favorite,
   * note, note_updated_at, favorite_updated_at, avg_response_ms, difficulty_score and last_mode
   * unchanged. If no row has that word_id, zero rows change and no error is raised.
   */
  public override suspend fun updateSchedule(
    wordId: Long,
    status: String,
    ease: Double,
    days: Int,
    reps: Int,
    due: String?,
    reviewed: String?,
    correct: Int,
    incorrect: Int,
    stability: Double?,
    difficulty: Double?,
    selfAssessed: Boolean,
    totalReps: Int,
  ) {
    val _sql: String = """
        |
        |          UPDATE guest_word_progress SET status=?, ease_factor=?, interval_days=?,
        |          repetitions=?, next_review_at=?, last_reviewed_at=?,
        |          correct_count=?, incorrect_count=?, stability=?, difficulty=?,
        |          self_assessed=?, total_reps=? WHERE word_id=?
        |      
        """.trimMargin()
    // Writable connection inside a transaction, the pattern every write here uses.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are bound in SQL order: the twelve SET values at 1 to 12, then word_id at
        // 13.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, ease)
        _argIndex = 3
        _stmt.bindLong(_argIndex, days.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, reps.toLong())
        _argIndex = 5
        // A null due writes NULL, and a NULL next_review_at never passes the <= now checks, so
        // that word drops out of every due query until a due value is set again.
        if (due == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, due)
        }
        // A null reviewed writes NULL last_reviewed_at, which puts the word last in
        // getRecentlyLearnedIdsByLevel and lets it pass the backlog filter in
        // getWorkoutBacklogIds.
        _argIndex = 6
        if (reviewed == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, reviewed)
        }
        _argIndex = 7
        _stmt.bindLong(_argIndex, correct.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, incorrect.toLong())
        _argIndex = 9
        // Nullable stability and difficulty bind NULL, which the mappings later read back as null,
        // not 0.0.
        if (stability == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, stability)
        }
        _argIndex = 10
        if (difficulty == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, difficulty)
        }
        _argIndex = 11
        // Booleans are stored as 1 or 0.
        val _tmp: Int = if (selfAssessed) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 12
        _stmt.bindLong(_argIndex, totalReps.toLong())
        _argIndex = 13
        _stmt.bindLong(_argIndex, wordId)
        // step runs the UPDATE, and the number of rows changed is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes 1 or 0 without touching favorite_updated_at, unlike toggleFavoriteVersioned; when no
   * row has wordId, nothing changes.
   */
  public override suspend fun setFavorite(wordId: Long, favorite: Boolean) {
    val _sql: String = "UPDATE guest_word_progress SET is_favorite = ? WHERE word_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (favorite) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flips the flag in SQL, so no read is needed first: 0 becomes 1 and 1 becomes 0.
   * favorite_updated_at is set to changedAt on every call, so two toggles restore the flag but
   * leave the later timestamp.
   */
  public override suspend fun toggleFavoriteVersioned(wordId: Long, changedAt: String) {
    val _sql: String = "UPDATE guest_word_progress SET is_favorite = NOT is_favorite, favorite_updated_at = ? WHERE word_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, changedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * note may be null to clear it, but note_updated_at always takes changedAt, which keeps the row
   * in getAllSyncProgress even when it has no note.
   */
  public override suspend fun setNote(
    wordId: Long,
    note: String?,
    changedAt: String,
  ) {
    val _sql: String = "UPDATE guest_word_progress SET note = ?, note_updated_at = ? WHERE word_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null note binds SQL NULL; an empty or blank string is stored as given, and
        // getProgressWithNotes skips it later.
        if (note == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, note)
        }
        _argIndex = 2
        // changedAt is always bound; the timestamp has no null path.
        _stmt.bindText(_argIndex, changedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, wordId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No WHERE clause: every row in guest_word_progress is deleted by one statement inside the write
   * transaction.
   */
  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM guest_word_progress"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // step runs the DELETE; the number of rows removed is not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converter classes this DAO needs: none, since every column above is read
   * directly as a number or as text.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
