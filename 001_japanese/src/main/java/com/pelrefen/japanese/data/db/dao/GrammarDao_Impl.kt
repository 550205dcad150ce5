/*
 * Maps grammar points, their example sentences, confusion candidates and a guest learner's grammar
 * review progress between SQLite tables and Kotlin entities, using Room's connection helpers.
 * Every method follows one path: it takes a connection through performSuspending, prepares one SQL
 * statement, binds arguments by position, steps through the result rows into entities or plain
 * values, and closes the statement in a finally block. Reads use read-only connections without a
 * transaction. The two writers, upsertProgress and clearProgress, run inside a write transaction.
 * The only state shared across calls is the database handle and the insert adapter for progress
 * rows, both set once at construction.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.pelrefen.japanese.data.db.entity.GrammarExampleEntity
import com.pelrefen.japanese.data.db.entity.GrammarPointEntity
import com.pelrefen.japanese.data.db.entity.GuestGrammarProgress

import kotlin.reflect.KClass

/**
 * Implements GrammarDao for one RoomDatabase. Each method prepares and closes its own statement,
 * so no statement or cursor outlives a single call.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GrammarDao_Impl(
  __db: RoomDatabase,
) : GrammarDao {
  /**
   * The database every method passes to performSuspending. It is assigned once in init and never
   * replaced.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the upsert statement for progress rows. It is created once and reused by
   * every upsertProgress call.
   */
  private val __insertAdapterOfGuestGrammarProgress: EntityInsertAdapter<GuestGrammarProgress>
  init {
    this.__db = __db
    // Anonymous adapter: createQuery supplies the SQL and bind fills its 15 placeholders from one
    // GuestGrammarProgress.
    this.__insertAdapterOfGuestGrammarProgress = object : EntityInsertAdapter<GuestGrammarProgress>() {
      // INSERT OR REPLACE means SQLite deletes any existing row that clashes on a primary or
      // unique key before it inserts, so saving progress for a grammar point that already has a
      // row overwrites it instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `guest_grammar_progress` (`grammar_id`,`status`,`ease_factor`,`interval_days`,`repetitions`,`stability`,`difficulty`,`lapses`,`relearn_sessions`,`example_cursor`,`last_reviewed_at`,`next_review_at`,`created_at`,`updated_at`,`synced_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1 and must follow the column list in createQuery exactly.
      // For example, moving a column in that list without moving its bind call would write, say,
      // difficulty into the lapses column.
      protected override fun bind(statement: SQLiteStatement, entity: GuestGrammarProgress) {
        statement.bindLong(1, entity.grammarId)
        statement.bindText(2, entity.status)
        statement.bindDouble(3, entity.easeFactor)
        statement.bindLong(4, entity.intervalDays.toLong())
        statement.bindLong(5, entity.repetitions.toLong())
        // Nullable fields are bound as SQL NULL explicitly, because the typed bind calls only
        // accept non-null values.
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
        statement.bindLong(9, entity.relearnSessions.toLong())
        statement.bindLong(10, entity.exampleCursor.toLong())
        val _tmpLastReviewedAt: String? = entity.lastReviewedAt
        if (_tmpLastReviewedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLastReviewedAt)
        }
        val _tmpNextReviewAt: String? = entity.nextReviewAt
        if (_tmpNextReviewAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpNextReviewAt)
        }
        // createdAt and updatedAt are non-null in the entity, so they are bound directly with no
        // null branch.
        statement.bindText(13, entity.createdAt)
        statement.bindText(14, entity.updatedAt)
        val _tmpSyncedAt: String? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSyncedAt)
        }
      }
    }
  }

  /**
   * Writes one progress row through the adapter. The flags request a writable connection
   * (isReadOnly = false) and wrap the insert in a transaction (inTransaction = true), so a failure
   * leaves no partial row.
   */
  public override suspend fun upsertProgress(row: GuestGrammarProgress): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGuestGrammarProgress.insert(_connection, row)
  }

  /**
   * Returns the total number of grammar points, with no filter.
   */
  public override suspend fun pointCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM grammar_points"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _result: Int
        // COUNT(*) always yields exactly one row, so the 0 branch only runs if step unexpectedly
        // reports no row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a Long and narrowed with toInt, which keeps only the low 32 bits.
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
   * Counts grammar points at one JLPT level, or at every level when level is null.
   */
  public override suspend fun pointCount(level: Int?): Int {
    // The same level is bound to both placeholders. With null, "? IS NULL" is true for every row,
    // so nothing is filtered. With 3, the first test is false and only rows where jlpt_level = 3
    // are counted.
    val _sql: String = "SELECT COUNT(*) FROM grammar_points WHERE ? IS NULL OR jlpt_level = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (level == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, level.toLong())
        }
        // The second placeholder repeats the first argument. Both must receive the same value, or
        // the two halves of the OR would disagree.
        _argIndex = 2
        if (level == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, level.toLong())
        }
        var _result: Int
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
   * Looks up one grammar point by primary id and returns null when no row matches.
   */
  public override suspend fun point(id: Long): GrammarPointEntity? {
    val _sql: String = "SELECT * FROM grammar_points WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Columns are resolved by name because SELECT * returns the table's own column order.
        // getColumnIndexOrThrow fails at once if a column the entity needs is absent.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrammarCode: Int = getColumnIndexOrThrow(_stmt, "grammar_code")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfNameJa: Int = getColumnIndexOrThrow(_stmt, "name_ja")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "name_cn")
        val _columnIndexOfGrammarType: Int = getColumnIndexOrThrow(_stmt, "grammar_type")
        val _columnIndexOfConnectionPattern: Int = getColumnIndexOrThrow(_stmt, "connection_pattern")
        val _columnIndexOfShortExplanation: Int = getColumnIndexOrThrow(_stmt, "short_explanation")
        val _columnIndexOfDetailedExplanation: Int = getColumnIndexOrThrow(_stmt, "detailed_explanation")
        val _columnIndexOfUsageNotes: Int = getColumnIndexOrThrow(_stmt, "usage_notes")
        val _columnIndexOfCommonMistakes: Int = getColumnIndexOrThrow(_stmt, "common_mistakes")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _result: GrammarPointEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          // Nullable columns are checked with isNull first, because getText is meant for non-NULL
          // values. Non-null entity fields skip this check.
          val _tmpGrammarCode: String?
          if (_stmt.isNull(_columnIndexOfGrammarCode)) {
            _tmpGrammarCode = null
          } else {
            _tmpGrammarCode = _stmt.getText(_columnIndexOfGrammarCode)
          }
          val _tmpJlptLevel: Int
          _tmpJlptLevel = _stmt.getLong(_columnIndexOfJlptLevel).toInt()
          val _tmpNameJa: String
          _tmpNameJa = _stmt.getText(_columnIndexOfNameJa)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpGrammarType: String?
          if (_stmt.isNull(_columnIndexOfGrammarType)) {
            _tmpGrammarType = null
          } else {
            _tmpGrammarType = _stmt.getText(_columnIndexOfGrammarType)
          }
          val _tmpConnectionPattern: String?
          if (_stmt.isNull(_columnIndexOfConnectionPattern)) {
            _tmpConnectionPattern = null
          } else {
            _tmpConnectionPattern = _stmt.getText(_columnIndexOfConnectionPattern)
          }
          val _tmpShortExplanation: String
          _tmpShortExplanation = _stmt.getText(_columnIndexOfShortExplanation)
          val _tmpDetailedExplanation: String?
          if (_stmt.isNull(_columnIndexOfDetailedExplanation)) {
            _tmpDetailedExplanation = null
          } else {
            _tmpDetailedExplanation = _stmt.getText(_columnIndexOfDetailedExplanation)
          }
          val _tmpUsageNotes: String?
          if (_stmt.isNull(_columnIndexOfUsageNotes)) {
            _tmpUsageNotes = null
          } else {
            _tmpUsageNotes = _stmt.getText(_columnIndexOfUsageNotes)
          }
          val _tmpCommonMistakes: String?
          if (_stmt.isNull(_columnIndexOfCommonMistakes)) {
            _tmpCommonMistakes = null
          } else {
            _tmpCommonMistakes = _stmt.getText(_columnIndexOfCommonMistakes)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // Arguments are passed by position, so their order must match the parameter order of
          // GrammarPointEntity's constructor.
          _result = GrammarPointEntity(_tmpId,_tmpGrammarCode,_tmpJlptLevel,_tmpNameJa,_tmpNameCn,_tmpGrammarType,_tmpConnectionPattern,_tmpShortExplanation,_tmpDetailedExplanation,_tmpUsageNotes,_tmpCommonMistakes,_tmpSortOrder)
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
   * Returns one page of grammar points, optionally limited to one level, in display order.
   */
  public override suspend fun points(
    level: Int?,
    limit: Int,
    offset: Int,
  ): List<GrammarPointEntity> {
    // Rows are ordered by jlpt_level descending, then by sort_order ascending within each level.
    // With limit 20 and offset 40, the query returns the 41st to 60th rows of that order. The
    // level filter uses the same null-means-all test as pointCount(level).
    val _sql: String = "SELECT * FROM grammar_points WHERE ? IS NULL OR jlpt_level = ? ORDER BY jlpt_level DESC, sort_order LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (level == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, level.toLong())
        }
        _argIndex = 2
        if (level == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, level.toLong())
        }
        _argIndex = 3
        // SQLite treats a negative LIMIT as no limit, and OFFSET skips that many rows before the
        // limit applies.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrammarCode: Int = getColumnIndexOrThrow(_stmt, "grammar_code")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfNameJa: Int = getColumnIndexOrThrow(_stmt, "name_ja")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "name_cn")
        val _columnIndexOfGrammarType: Int = getColumnIndexOrThrow(_stmt, "grammar_type")
        val _columnIndexOfConnectionPattern: Int = getColumnIndexOrThrow(_stmt, "connection_pattern")
        val _columnIndexOfShortExplanation: Int = getColumnIndexOrThrow(_stmt, "short_explanation")
        val _columnIndexOfDetailedExplanation: Int = getColumnIndexOrThrow(_stmt, "detailed_explanation")
        val _columnIndexOfUsageNotes: Int = getColumnIndexOrThrow(_stmt, "usage_notes")
        val _columnIndexOfCommonMistakes: Int = getColumnIndexOrThrow(_stmt, "common_mistakes")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _result: MutableList<GrammarPointEntity> = mutableListOf()
        // Each step fetches one row into a new entity. An empty result returns an empty list,
        // never null.
        while (_stmt.step()) {
          val _item: GrammarPointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrammarCode: String?
          if (_stmt.isNull(_columnIndexOfGrammarCode)) {
            _tmpGrammarCode = null
          } else {
            _tmpGrammarCode = _stmt.getText(_columnIndexOfGrammarCode)
          }
          val _tmpJlptLevel: Int
          _tmpJlptLevel = _stmt.getLong(_columnIndexOfJlptLevel).toInt()
          val _tmpNameJa: String
          _tmpNameJa = _stmt.getText(_columnIndexOfNameJa)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpGrammarType: String?
          if (_stmt.isNull(_columnIndexOfGrammarType)) {
            _tmpGrammarType = null
          } else {
            _tmpGrammarType = _stmt.getText(_columnIndexOfGrammarType)
          }
          val _tmpConnectionPattern: String?
          if (_stmt.isNull(_columnIndexOfConnectionPattern)) {
            _tmpConnectionPattern = null
          } else {
            _tmpConnectionPattern = _stmt.getText(_columnIndexOfConnectionPattern)
          }
          val _tmpShortExplanation: String
          _tmpShortExplanation = _stmt.getText(_columnIndexOfShortExplanation)
          val _tmpDetailedExplanation: String?
          if (_stmt.isNull(_columnIndexOfDetailedExplanation)) {
            _tmpDetailedExplanation = null
          } else {
            _tmpDetailedExplanation = _stmt.getText(_columnIndexOfDetailedExplanation)
          }
          val _tmpUsageNotes: String?
          if (_stmt.isNull(_columnIndexOfUsageNotes)) {
            _tmpUsageNotes = null
          } else {
            _tmpUsageNotes = _stmt.getText(_columnIndexOfUsageNotes)
          }
          val _tmpCommonMistakes: String?
          if (_stmt.isNull(_columnIndexOfCommonMistakes)) {
            _tmpCommonMistakes = null
          } else {
            _tmpCommonMistakes = _stmt.getText(_columnIndexOfCommonMistakes)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = GrammarPointEntity(_tmpId,_tmpGrammarCode,_tmpJlptLevel,_tmpNameJa,_tmpNameCn,_tmpGrammarType,_tmpConnectionPattern,_tmpShortExplanation,_tmpDetailedExplanation,_tmpUsageNotes,_tmpCommonMistakes,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds grammar points whose Japanese name, Chinese name or short explanation matches one LIKE
   * pattern, highest level first.
   */
  public override suspend fun search(like: String, limit: Int): List<GrammarPointEntity> {
    // trimMargin removes everything up to and including each leading "|" and drops the blank first
    // and last lines, leaving a single SQL statement.
    val _sql: String = """
        |
        |        SELECT * FROM grammar_points
        |        WHERE name_ja LIKE ? OR name_cn LIKE ? OR short_explanation LIKE ?
        |        ORDER BY jlpt_level DESC, sort_order LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The caller's pattern is bound unchanged to all three LIKE tests, so it must carry its
        // own wildcards. For example, "%te%" matches any field containing "te", while "te" matches
        // only a field equal to it. There is no ESCAPE clause, so a % or _ typed into the pattern
        // also acts as a wildcard.
        _stmt.bindText(_argIndex, like)
        _argIndex = 2
        _stmt.bindText(_argIndex, like)
        _argIndex = 3
        _stmt.bindText(_argIndex, like)
        _argIndex = 4
        // The fourth placeholder caps the number of rows after ordering.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrammarCode: Int = getColumnIndexOrThrow(_stmt, "grammar_code")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfNameJa: Int = getColumnIndexOrThrow(_stmt, "name_ja")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "name_cn")
        val _columnIndexOfGrammarType: Int = getColumnIndexOrThrow(_stmt, "grammar_type")
        val _columnIndexOfConnectionPattern: Int = getColumnIndexOrThrow(_stmt, "connection_pattern")
        val _columnIndexOfShortExplanation: Int = getColumnIndexOrThrow(_stmt, "short_explanation")
        val _columnIndexOfDetailedExplanation: Int = getColumnIndexOrThrow(_stmt, "detailed_explanation")
        val _columnIndexOfUsageNotes: Int = getColumnIndexOrThrow(_stmt, "usage_notes")
        val _columnIndexOfCommonMistakes: Int = getColumnIndexOrThrow(_stmt, "common_mistakes")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _result: MutableList<GrammarPointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GrammarPointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrammarCode: String?
          if (_stmt.isNull(_columnIndexOfGrammarCode)) {
            _tmpGrammarCode = null
          } else {
            _tmpGrammarCode = _stmt.getText(_columnIndexOfGrammarCode)
          }
          val _tmpJlptLevel: Int
          _tmpJlptLevel = _stmt.getLong(_columnIndexOfJlptLevel).toInt()
          val _tmpNameJa: String
          _tmpNameJa = _stmt.getText(_columnIndexOfNameJa)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpGrammarType: String?
          if (_stmt.isNull(_columnIndexOfGrammarType)) {
            _tmpGrammarType = null
          } else {
            _tmpGrammarType = _stmt.getText(_columnIndexOfGrammarType)
          }
          val _tmpConnectionPattern: String?
          if (_stmt.isNull(_columnIndexOfConnectionPattern)) {
            _tmpConnectionPattern = null
          } else {
            _tmpConnectionPattern = _stmt.getText(_columnIndexOfConnectionPattern)
          }
          val _tmpShortExplanation: String
          _tmpShortExplanation = _stmt.getText(_columnIndexOfShortExplanation)
          val _tmpDetailedExplanation: String?
          if (_stmt.isNull(_columnIndexOfDetailedExplanation)) {
            _tmpDetailedExplanation = null
          } else {
            _tmpDetailedExplanation = _stmt.getText(_columnIndexOfDetailedExplanation)
          }
          val _tmpUsageNotes: String?
          if (_stmt.isNull(_columnIndexOfUsageNotes)) {
            _tmpUsageNotes = null
          } else {
            _tmpUsageNotes = _stmt.getText(_columnIndexOfUsageNotes)
          }
          val _tmpCommonMistakes: String?
          if (_stmt.isNull(_columnIndexOfCommonMistakes)) {
            _tmpCommonMistakes = null
          } else {
            _tmpCommonMistakes = _stmt.getText(_columnIndexOfCommonMistakes)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = GrammarPointEntity(_tmpId,_tmpGrammarCode,_tmpJlptLevel,_tmpNameJa,_tmpNameCn,_tmpGrammarType,_tmpConnectionPattern,_tmpShortExplanation,_tmpDetailedExplanation,_tmpUsageNotes,_tmpCommonMistakes,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists a grammar point's example sentences in their stored sequence.
   */
  public override suspend fun examples(grammarId: Long): List<GrammarExampleEntity> {
    // Rows are ordered by seq, and id breaks ties, so two examples with the same seq still come
    // back in a stable order.
    val _sql: String = "SELECT * FROM grammar_examples WHERE grammar_id = ? ORDER BY seq, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grammarId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrammarId: Int = getColumnIndexOrThrow(_stmt, "grammar_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSentenceJa: Int = getColumnIndexOrThrow(_stmt, "sentence_ja")
        val _columnIndexOfSentenceReading: Int = getColumnIndexOrThrow(_stmt, "sentence_reading")
        val _columnIndexOfSentenceCn: Int = getColumnIndexOrThrow(_stmt, "sentence_cn")
        val _columnIndexOfHighlightStart: Int = getColumnIndexOrThrow(_stmt, "highlight_start")
        val _columnIndexOfHighlightEnd: Int = getColumnIndexOrThrow(_stmt, "highlight_end")
        val _columnIndexOfIsCore: Int = getColumnIndexOrThrow(_stmt, "is_core")
        val _columnIndexOfAudioFile: Int = getColumnIndexOrThrow(_stmt, "audio_file")
        val _result: MutableList<GrammarExampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GrammarExampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrammarId: Long
          _tmpGrammarId = _stmt.getLong(_columnIndexOfGrammarId)
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpSentenceJa: String
          _tmpSentenceJa = _stmt.getText(_columnIndexOfSentenceJa)
          val _tmpSentenceReading: String?
          if (_stmt.isNull(_columnIndexOfSentenceReading)) {
            _tmpSentenceReading = null
          } else {
            _tmpSentenceReading = _stmt.getText(_columnIndexOfSentenceReading)
          }
          val _tmpSentenceCn: String
          _tmpSentenceCn = _stmt.getText(_columnIndexOfSentenceCn)
          // A highlight bound is null when the column is NULL. Otherwise it is the stored integer,
          // narrowed to Int.
          val _tmpHighlightStart: Int?
          if (_stmt.isNull(_columnIndexOfHighlightStart)) {
            _tmpHighlightStart = null
          } else {
            _tmpHighlightStart = _stmt.getLong(_columnIndexOfHighlightStart).toInt()
          }
          val _tmpHighlightEnd: Int?
          if (_stmt.isNull(_columnIndexOfHighlightEnd)) {
            _tmpHighlightEnd = null
          } else {
            _tmpHighlightEnd = _stmt.getLong(_columnIndexOfHighlightEnd).toInt()
          }
          // is_core is stored as an integer. Any non-zero value reads as true, and only 0 reads as
          // false.
          val _tmpIsCore: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCore).toInt()
          _tmpIsCore = _tmp != 0
          val _tmpAudioFile: String?
          if (_stmt.isNull(_columnIndexOfAudioFile)) {
            _tmpAudioFile = null
          } else {
            _tmpAudioFile = _stmt.getText(_columnIndexOfAudioFile)
          }
          _item = GrammarExampleEntity(_tmpId,_tmpGrammarId,_tmpSeq,_tmpSentenceJa,_tmpSentenceReading,_tmpSentenceCn,_tmpHighlightStart,_tmpHighlightEnd,_tmpIsCore,_tmpAudioFile)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns id and Japanese name pairs for points listed as confusable with grammarId, leaving out
   * any that share its lesson cluster.
   */
  public override suspend fun confusionPool(grammarId: Long): List<NamedPoint> {
    // The scalar subquery finds grammarId's cluster_id, and the NOT IN removes every point in that
    // cluster. If grammarId has no row in grammar_lessons, the subquery yields NULL, cluster_id =
    // NULL matches nothing, and no candidate is removed. The result is ordered by rank ascending.
    // The backticks make SQLite read rank as a column name.
    val _sql: String = """
        |
        |        SELECT g.id AS id, g.name_ja AS name FROM grammar_confusions c
        |        JOIN grammar_points g ON g.id = c.related_id
        |        WHERE c.grammar_id = ?
        |          AND c.related_id NOT IN (
        |              SELECT grammar_id FROM grammar_lessons
        |              WHERE cluster_id = (SELECT cluster_id FROM grammar_lessons WHERE grammar_id = ?)
        |          )
        |        ORDER BY c.`rank`
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Both placeholders receive grammarId: the first selects its confusion rows, and the
        // second finds its cluster.
        _stmt.bindLong(_argIndex, grammarId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, grammarId)
        // Column positions are fixed because the select list has exactly two aliased columns, id
        // first and then name.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _result: MutableList<NamedPoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: NamedPoint
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = NamedPoint(_tmpId,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to 300 id and Japanese name pairs at one level, excluding the given point and every
   * point in its lesson cluster.
   */
  public override suspend fun levelPool(level: Int, excluding: Long): List<NamedPoint> {
    // The rows come from grammar_points ordered by sort_order. LIMIT 300 is part of the SQL, not a
    // parameter, so callers always receive at most 300 entries. As in confusionPool, a point with
    // no lesson row excludes only itself.
    val _sql: String = """
        |
        |        SELECT id AS id, name_ja AS name FROM grammar_points
        |        WHERE jlpt_level = ? AND id != ?
        |          AND id NOT IN (
        |              SELECT grammar_id FROM grammar_lessons
        |              WHERE cluster_id = (SELECT cluster_id FROM grammar_lessons WHERE grammar_id = ?)
        |          )
        |        ORDER BY sort_order LIMIT 300
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 is the level. Placeholders 2 and 3 are both excluding: one removes the
        // point itself, and the other looks up its cluster.
        _stmt.bindLong(_argIndex, level.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, excluding)
        _argIndex = 3
        _stmt.bindLong(_argIndex, excluding)
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _result: MutableList<NamedPoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: NamedPoint
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = NamedPoint(_tmpId,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stored progress row for one grammar point, or null if it has never been saved.
   */
  public override suspend fun progress(grammarId: Long): GuestGrammarProgress? {
    val _sql: String = "SELECT * FROM guest_grammar_progress WHERE grammar_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grammarId)
        val _columnIndexOfGrammarId: Int = getColumnIndexOrThrow(_stmt, "grammar_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEaseFactor: Int = getColumnIndexOrThrow(_stmt, "ease_factor")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "interval_days")
        val _columnIndexOfRepetitions: Int = getColumnIndexOrThrow(_stmt, "repetitions")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
        val _columnIndexOfRelearnSessions: Int = getColumnIndexOrThrow(_stmt, "relearn_sessions")
        val _columnIndexOfExampleCursor: Int = getColumnIndexOrThrow(_stmt, "example_cursor")
        val _columnIndexOfLastReviewedAt: Int = getColumnIndexOrThrow(_stmt, "last_reviewed_at")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "next_review_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        // At most one row is read. A grammar id with no progress row produces null rather than a
        // default entity.
        val _result: GuestGrammarProgress?
        if (_stmt.step()) {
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
          // Arguments are positional and must follow the parameter order of GuestGrammarProgress's
          // constructor, the same order the insert adapter binds.
          _result = GuestGrammarProgress(_tmpGrammarId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpStability,_tmpDifficulty,_tmpLapses,_tmpRelearnSessions,_tmpExampleCursor,_tmpLastReviewedAt,_tmpNextReviewAt,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncedAt)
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
   * Returns the grammar ids whose next review time has been reached, earliest due first,
   * optionally limited to one level.
   */
  public override suspend fun dueIds(
    now: String,
    level: Int?,
    limit: Int,
  ): List<Long> {
    // next_review_at and now are compared as text, so both must use one fixed-width timestamp
    // format whose text order matches time order. Rows with a NULL next_review_at are never due.
    // The inner join drops progress rows that have no matching grammar point. Ordering by
    // next_review_at puts the longest-overdue items first.
    val _sql: String = """
        |
        |        SELECT p.grammar_id FROM guest_grammar_progress p
        |        JOIN grammar_points g ON g.id = p.grammar_id
        |        WHERE p.next_review_at IS NOT NULL AND p.next_review_at <= ?
        |          AND (? IS NULL OR g.jlpt_level = ?)
        |        ORDER BY p.next_review_at LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 is the cutoff time. Placeholders 2 and 3 carry the same level for the
        // null-means-all filter. Placeholder 4 is the row cap.
        _stmt.bindText(_argIndex, now)
        _argIndex = 2
        if (level == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, level.toLong())
        }
        _argIndex = 3
        if (level == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, level.toLong())
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // Only the first column, grammar_id, is selected, so each row contributes one Long.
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
   * Counts due items with the same filter as dueIds but no LIMIT. For the same now and level, the
   * count equals the size of dueIds whenever limit is at least the count.
   */
  public override suspend fun dueCount(now: String, level: Int?): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM guest_grammar_progress p
        |        JOIN grammar_points g ON g.id = p.grammar_id
        |        WHERE p.next_review_at IS NOT NULL AND p.next_review_at <= ?
        |          AND (? IS NULL OR g.jlpt_level = ?)
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, now)
        _argIndex = 2
        if (level == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, level.toLong())
        }
        _argIndex = 3
        if (level == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, level.toLong())
        }
        var _result: Int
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
   * Counts progress rows whose status is anything other than 'new'.
   */
  public override suspend fun practicedCount(): Int {
    // Grammar points with no progress row are not counted, because only guest_grammar_progress is
    // scanned.
    val _sql: String = "SELECT COUNT(*) FROM guest_grammar_progress WHERE status != 'new'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _result: Int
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
   * Returns one row per JLPT level, highest first, with the number of grammar points and how many
   * of them have progress beyond 'new'.
   */
  public override suspend fun levelSummary(): List<LevelSummaryRow> {
    // The LEFT JOIN keeps points that have no progress row. Their p.status is NULL, and the CASE
    // counts them as 0. For example, a level with 5 points, of which 2 are 'learning', 1 is 'new'
    // and 2 have no row, yields total 5 and practiced 2. A level appears only if it has at least
    // one grammar point.
    val _sql: String = """
        |
        |        SELECT g.jlpt_level AS level,
        |               COUNT(*) AS total,
        |               SUM(CASE WHEN p.status IS NOT NULL AND p.status != 'new' THEN 1 ELSE 0 END) AS practiced
        |        FROM grammar_points g
        |        LEFT JOIN guest_grammar_progress p ON p.grammar_id = g.id
        |        GROUP BY g.jlpt_level ORDER BY g.jlpt_level DESC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Fixed positions match the select list order: level, total, practiced.
        val _columnIndexOfLevel: Int = 0
        val _columnIndexOfTotal: Int = 1
        val _columnIndexOfPracticed: Int = 2
        val _result: MutableList<LevelSummaryRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LevelSummaryRow
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpTotal: Int
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          val _tmpPracticed: Int
          // SUM over a non-empty group of 0s and 1s is never NULL here, so reading it with getLong
          // is direct.
          _tmpPracticed = _stmt.getLong(_columnIndexOfPracticed).toInt()
          _item = LevelSummaryRow(_tmpLevel,_tmpTotal,_tmpPracticed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every guest progress row. It runs on a writable connection inside a transaction, so
   * the delete happens completely or not at all.
   */
  public override suspend fun clearProgress() {
    val _sql: String = "DELETE FROM guest_grammar_progress"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step executes the DELETE, because it returns no rows to iterate.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room asks for this list to learn which type converter classes the DAO needs.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to a Long, Int, Double, String or
     * Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
