/*
 * Implements ErrorInterventionDao on a RoomDatabase: it reads and writes the error_interventions
 * table, and reads review_log and memory_units for the answer history that goes with it. Every
 * method prepares one SQL statement on the connection that performSuspending lends it. It binds
 * the arguments by 1-based position, steps through the rows, maps the columns into an entity or
 * row class, and closes the statement in a finally block. Reads run read-only without a
 * transaction; upsert, resolve, markSynced and markSnapshotSynced run on a writable connection
 * inside a transaction. The synced_at column links the writes: resolve clears it, pendingForSync
 * collects rows where it is NULL, and the two mark methods fill it in afterwards.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrefen.japanese.data.db.entity.ErrorIntervention
import kotlin.reflect.KClass

/**
 * Holds only a database handle and one reusable insert adapter. Every other value lives in
 * statements that each method opens and closes itself, so nothing carries over from one call to
 * the next.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
@StabilityInferred(parameters = 0)
class ErrorInterventionDao_Impl(
  __db: RoomDatabase,
) : ErrorInterventionDao {
  /**
   * The source of connections for every method. Each call hands it to performSuspending instead of
   * keeping a connection open between calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by upsert. It owns the INSERT text and the mapping from entity
   * fields to its eleven placeholders.
   */
  private val __insertAdapterOfErrorIntervention: EntityInsertAdapter<ErrorIntervention>
  /**
   * The handle is assigned before the adapter is built. The adapter does not touch the database
   * until insert is called with a connection.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfErrorIntervention = object : EntityInsertAdapter<ErrorIntervention>() {
      // OR REPLACE makes this an upsert. When the new row collides with an existing one on a
      // unique or primary key, SQLite deletes the old row and inserts this one. Every column,
      // including attempts and synced_at, then takes the entity's value; nothing is merged from
      // the old row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `error_interventions` (`uuid`,`word_id`,`confusable_word_id`,`error_type`,`due_date`,`status`,`attempts`,`created_at`,`resolved_at`,`updated_at`,`synced_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions 1 to 11 follow the column list in createQuery exactly. Adding or
      // reordering a column means changing both together, or values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ErrorIntervention) {
        statement.bindText(1, entity.uuid)
        statement.bindLong(2, entity.wordId)
        // Nullable fields are copied to a local first so the smart cast to Long applies. A null
        // becomes SQL NULL instead of a number.
        val _tmpConfusableWordId: Long? = entity.confusableWordId
        if (_tmpConfusableWordId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpConfusableWordId)
        }
        statement.bindText(4, entity.errorType)
        statement.bindText(5, entity.dueDate)
        statement.bindText(6, entity.status)
        // attempts is an Int in the entity but SQLite integers are 64-bit. It widens here and is
        // narrowed again with toInt when read back.
        statement.bindLong(7, entity.attempts.toLong())
        statement.bindText(8, entity.createdAt)
        val _tmpResolvedAt: String? = entity.resolvedAt
        if (_tmpResolvedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpResolvedAt)
        }
        statement.bindText(10, entity.updatedAt)
        val _tmpSyncedAt: String? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSyncedAt)
        }
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction. insert executes the adapter's statement
   * once for item and replaces any conflicting row as described above.
   */
  public override suspend fun upsert(item: ErrorIntervention): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfErrorIntervention.insert(_connection, item)
  }

  /**
   * Returns pending interventions whose due_date is on or before today, capped at limit rows. The
   * earliest due date comes first; rows with equal due dates are ordered by earliest created_at.
   */
  public override suspend fun due(today: String, limit: Int): List<ErrorIntervention> {
    // due_date and today are compared as text, so the result follows string order. That matches
    // time order only when both use the same zero-padded format. SQLite treats a negative LIMIT as
    // no limit, so limit -1 returns every due row, while 0 returns none.
    val _sql: String = "SELECT * FROM error_interventions WHERE status = 'pending' AND due_date <= ? ORDER BY due_date, created_at LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments bind by 1-based position in the SQL: today goes to the first ? and limit to
        // the second.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, today)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT * returns columns in table order, so each index is looked up by name. A missing
        // column throws here, before any row is read, rather than mapping the wrong data.
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfConfusableWordId: Int = getColumnIndexOrThrow(_stmt, "confusable_word_id")
        val _columnIndexOfErrorType: Int = getColumnIndexOrThrow(_stmt, "error_type")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        // Stays empty when no row matches, so the method returns an empty list and never null.
        val _result: MutableList<ErrorIntervention> = mutableListOf()
        // step returns true once per result row and false after the last, so the loop reads every
        // row the query yields.
        while (_stmt.step()) {
          val _item: ErrorIntervention
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          // The three nullable columns are checked with isNull first so that a NULL becomes Kotlin
          // null instead of a number or text. Non-null columns are read directly.
          val _tmpConfusableWordId: Long?
          if (_stmt.isNull(_columnIndexOfConfusableWordId)) {
            _tmpConfusableWordId = null
          } else {
            _tmpConfusableWordId = _stmt.getLong(_columnIndexOfConfusableWordId)
          }
          val _tmpErrorType: String
          _tmpErrorType = _stmt.getText(_columnIndexOfErrorType)
          val _tmpDueDate: String
          _tmpDueDate = _stmt.getText(_columnIndexOfDueDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          // Read as 64-bit and narrowed with toInt. A stored value outside the Int range would
          // wrap rather than fail.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpResolvedAt: String?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmpResolvedAt = null
          } else {
            _tmpResolvedAt = _stmt.getText(_columnIndexOfResolvedAt)
          }
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          // Constructor arguments are positional. They follow the entity's parameter order, which
          // is the same order as the columns read above.
          _item = ErrorIntervention(_tmpUuid,_tmpWordId,_tmpConfusableWordId,_tmpErrorType,_tmpDueDate,_tmpStatus,_tmpAttempts,_tmpCreatedAt,_tmpResolvedAt,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a bind, a column lookup or
        // a read throws. The exception still reaches the caller.
        _stmt.close()
      }
    }
  }

  /**
   * Counts the same rows that due would return without its LIMIT, so a caller can show a total
   * while due is capped. For example, 12 due rows give 12 here, while due(today, 5) returns 5.
   */
  public override suspend fun dueCount(today: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM error_interventions WHERE status = 'pending' AND due_date <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, today)
        val _result: Int
        // An aggregate without GROUP BY yields exactly one row even on an empty table, where the
        // count read is 0. The else branch returns 0 for the case where no row arrives.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the single COUNT(*) value.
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
   * Returns one pending intervention for the word, or null when there is none. The query has no
   * ORDER BY, so which of several pending rows comes back is left to SQLite.
   */
  public override suspend fun pendingForWord(wordId: Long): ErrorIntervention? {
    val _sql: String = "SELECT * FROM error_interventions WHERE word_id = ? AND status = 'pending' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, wordId)
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfConfusableWordId: Int = getColumnIndexOrThrow(_stmt, "confusable_word_id")
        val _columnIndexOfErrorType: Int = getColumnIndexOrThrow(_stmt, "error_type")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: ErrorIntervention?
        if (_stmt.step()) {
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpConfusableWordId: Long?
          if (_stmt.isNull(_columnIndexOfConfusableWordId)) {
            _tmpConfusableWordId = null
          } else {
            _tmpConfusableWordId = _stmt.getLong(_columnIndexOfConfusableWordId)
          }
          val _tmpErrorType: String
          _tmpErrorType = _stmt.getText(_columnIndexOfErrorType)
          val _tmpDueDate: String
          _tmpDueDate = _stmt.getText(_columnIndexOfDueDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpResolvedAt: String?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmpResolvedAt = null
          } else {
            _tmpResolvedAt = _stmt.getText(_columnIndexOfResolvedAt)
          }
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          _result = ErrorIntervention(_tmpUuid,_tmpWordId,_tmpConfusableWordId,_tmpErrorType,_tmpDueDate,_tmpStatus,_tmpAttempts,_tmpCreatedAt,_tmpResolvedAt,_tmpUpdatedAt,_tmpSyncedAt)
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
   * Finds a pending intervention that matches the word, the error type and the confusable word
   * together. A null confusableWordId matches only rows whose confusable_word_id is NULL.
   */
  public override suspend fun pendingForError(
    wordId: Long,
    errorType: String,
    confusableWordId: Long?,
  ): ErrorIntervention? {
    // The OR clause is needed because column = NULL is never true in SQL. With confusableWordId 7,
    // the equality test matches rows holding 7 and the second test is false. With null, the
    // equality test never matches and the second test selects rows whose column IS NULL.
    val _sql: String = "SELECT * FROM error_interventions WHERE word_id = ? AND error_type = ? AND status = 'pending' AND (confusable_word_id = ? OR (confusable_word_id IS NULL AND ? IS NULL)) LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, wordId)
        _argIndex = 2
        _stmt.bindText(_argIndex, errorType)
        // The confusable id is bound twice: once for the equality test, once for the IS NULL test.
        _argIndex = 3
        if (confusableWordId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, confusableWordId)
        }
        _argIndex = 4
        if (confusableWordId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, confusableWordId)
        }
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfConfusableWordId: Int = getColumnIndexOrThrow(_stmt, "confusable_word_id")
        val _columnIndexOfErrorType: Int = getColumnIndexOrThrow(_stmt, "error_type")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: ErrorIntervention?
        if (_stmt.step()) {
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpConfusableWordId: Long?
          if (_stmt.isNull(_columnIndexOfConfusableWordId)) {
            _tmpConfusableWordId = null
          } else {
            _tmpConfusableWordId = _stmt.getLong(_columnIndexOfConfusableWordId)
          }
          val _tmpErrorType: String
          _tmpErrorType = _stmt.getText(_columnIndexOfErrorType)
          val _tmpDueDate: String
          _tmpDueDate = _stmt.getText(_columnIndexOfDueDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpResolvedAt: String?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmpResolvedAt = null
          } else {
            _tmpResolvedAt = _stmt.getText(_columnIndexOfResolvedAt)
          }
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          _result = ErrorIntervention(_tmpUuid,_tmpWordId,_tmpConfusableWordId,_tmpErrorType,_tmpDueDate,_tmpStatus,_tmpAttempts,_tmpCreatedAt,_tmpResolvedAt,_tmpUpdatedAt,_tmpSyncedAt)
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
   * Looks up a row by uuid. Only the first row stepped is mapped, and an unknown uuid gives null.
   */
  public override suspend fun byUuid(uuid: String): ErrorIntervention? {
    val _sql: String = "SELECT * FROM error_interventions WHERE uuid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfConfusableWordId: Int = getColumnIndexOrThrow(_stmt, "confusable_word_id")
        val _columnIndexOfErrorType: Int = getColumnIndexOrThrow(_stmt, "error_type")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: ErrorIntervention?
        if (_stmt.step()) {
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpConfusableWordId: Long?
          if (_stmt.isNull(_columnIndexOfConfusableWordId)) {
            _tmpConfusableWordId = null
          } else {
            _tmpConfusableWordId = _stmt.getLong(_columnIndexOfConfusableWordId)
          }
          val _tmpErrorType: String
          _tmpErrorType = _stmt.getText(_columnIndexOfErrorType)
          val _tmpDueDate: String
          _tmpDueDate = _stmt.getText(_columnIndexOfDueDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpResolvedAt: String?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmpResolvedAt = null
          } else {
            _tmpResolvedAt = _stmt.getText(_columnIndexOfResolvedAt)
          }
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          _result = ErrorIntervention(_tmpUuid,_tmpWordId,_tmpConfusableWordId,_tmpErrorType,_tmpDueDate,_tmpStatus,_tmpAttempts,_tmpCreatedAt,_tmpResolvedAt,_tmpUpdatedAt,_tmpSyncedAt)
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
   * Collects rows not yet synced, oldest change first by updated_at, capped at limit. resolve
   * clears synced_at, so a resolved row comes back here until markSynced or markSnapshotSynced
   * sets it again.
   */
  public override suspend fun pendingForSync(limit: Int): List<ErrorIntervention> {
    val _sql: String = "SELECT * FROM error_interventions WHERE synced_at IS NULL ORDER BY updated_at LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfConfusableWordId: Int = getColumnIndexOrThrow(_stmt, "confusable_word_id")
        val _columnIndexOfErrorType: Int = getColumnIndexOrThrow(_stmt, "error_type")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: MutableList<ErrorIntervention> = mutableListOf()
        while (_stmt.step()) {
          val _item: ErrorIntervention
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpConfusableWordId: Long?
          if (_stmt.isNull(_columnIndexOfConfusableWordId)) {
            _tmpConfusableWordId = null
          } else {
            _tmpConfusableWordId = _stmt.getLong(_columnIndexOfConfusableWordId)
          }
          val _tmpErrorType: String
          _tmpErrorType = _stmt.getText(_columnIndexOfErrorType)
          val _tmpDueDate: String
          _tmpDueDate = _stmt.getText(_columnIndexOfDueDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpResolvedAt: String?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmpResolvedAt = null
          } else {
            _tmpResolvedAt = _stmt.getText(_columnIndexOfResolvedAt)
          }
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          _item = ErrorIntervention(_tmpUuid,_tmpWordId,_tmpConfusableWordId,_tmpErrorType,_tmpDueDate,_tmpStatus,_tmpAttempts,_tmpCreatedAt,_tmpResolvedAt,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns interventions of every status, newest created_at first, capped at limit.
   */
  public override suspend fun recent(limit: Int): List<ErrorIntervention> {
    val _sql: String = "SELECT * FROM error_interventions ORDER BY created_at DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfConfusableWordId: Int = getColumnIndexOrThrow(_stmt, "confusable_word_id")
        val _columnIndexOfErrorType: Int = getColumnIndexOrThrow(_stmt, "error_type")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "due_date")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: MutableList<ErrorIntervention> = mutableListOf()
        while (_stmt.step()) {
          val _item: ErrorIntervention
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpConfusableWordId: Long?
          if (_stmt.isNull(_columnIndexOfConfusableWordId)) {
            _tmpConfusableWordId = null
          } else {
            _tmpConfusableWordId = _stmt.getLong(_columnIndexOfConfusableWordId)
          }
          val _tmpErrorType: String
          _tmpErrorType = _stmt.getText(_columnIndexOfErrorType)
          val _tmpDueDate: String
          _tmpDueDate = _stmt.getText(_columnIndexOfDueDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpResolvedAt: String?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmpResolvedAt = null
          } else {
            _tmpResolvedAt = _stmt.getText(_columnIndexOfResolvedAt)
          }
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          _item = ErrorIntervention(_tmpUuid,_tmpWordId,_tmpConfusableWordId,_tmpErrorType,_tmpDueDate,_tmpStatus,_tmpAttempts,_tmpCreatedAt,_tmpResolvedAt,_tmpUpdatedAt,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the timestamps of correct intervention answers logged for the word from since
   * onward. It counts rows for the given promptRef and rows whose prompt_ref is NULL.
   */
  public override suspend fun correctInterventionTimes(
    wordId: Long,
    since: String,
    promptRef: String,
  ): List<String> {
    // trimMargin strips everything up to and including each leading '|', and the blank first and
    // last lines do not change the query. Because of prompt_ref IS NULL, an untagged log row
    // counts for any promptRef. client_occurred_at >= ? compares text, unlike the julianday
    // comparison in recentErrorsForWord.
    val _sql: String = """
        |
        |        SELECT client_occurred_at FROM review_log
        |        WHERE content_type = 'word' AND content_id = ? AND question_type = 'intervention'
        |          AND verdict = 'correct' AND client_occurred_at >= ?
        |          AND (prompt_ref = ? OR prompt_ref IS NULL)
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, wordId)
        _argIndex = 2
        _stmt.bindText(_argIndex, since)
        _argIndex = 3
        _stmt.bindText(_argIndex, promptRef)
        val _result: MutableList<String> = mutableListOf()
        // Column 0 is client_occurred_at. Rows come back in no fixed order because the query has
        // no ORDER BY.
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the word's wrong answers from since onward, oldest first. Each row carries the logged
   * error type and user answer, either of which may be NULL.
   */
  public override suspend fun recentErrorsForWord(wordId: Long, since: String):
      List<ReviewLogErrorRow> {
    // julianday parses both sides, so the comparison is by time rather than by string. A value
    // SQLite cannot parse yields NULL, and that row is dropped. The filter fixes verdict to
    // 'wrong', so every returned row carries that verdict.
    val _sql: String = """
        |
        |        SELECT client_occurred_at, error_type, user_answer, verdict FROM review_log
        |        WHERE content_type = 'word' AND content_id = ?
        |          AND verdict = 'wrong' AND julianday(client_occurred_at) >= julianday(?)
        |        ORDER BY client_occurred_at
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, wordId)
        _argIndex = 2
        _stmt.bindText(_argIndex, since)
        // The SELECT names its columns, so the indexes are fixed positions in that list rather
        // than lookups by name. Reordering the SELECT means changing these numbers.
        val _columnIndexOfOccurredAt: Int = 0
        val _columnIndexOfErrorType: Int = 1
        val _columnIndexOfUserAnswer: Int = 2
        val _columnIndexOfVerdict: Int = 3
        val _result: MutableList<ReviewLogErrorRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewLogErrorRow
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpErrorType: String?
          if (_stmt.isNull(_columnIndexOfErrorType)) {
            _tmpErrorType = null
          } else {
            _tmpErrorType = _stmt.getText(_columnIndexOfErrorType)
          }
          val _tmpUserAnswer: String?
          if (_stmt.isNull(_columnIndexOfUserAnswer)) {
            _tmpUserAnswer = null
          } else {
            _tmpUserAnswer = _stmt.getText(_columnIndexOfUserAnswer)
          }
          val _tmpVerdict: String
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          _item =
              ReviewLogErrorRow(_tmpOccurredAt,_tmpErrorType,_tmpUserAnswer,_tmpVerdict)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gathers review_log rows from since onward, leaving out phrase content and any surface other
   * than 'app'. Rows with NULL content_type or surface also drop out, because a comparison with
   * NULL is never true.
   */
  public override suspend fun fatigueRows(since: String): List<ReviewLogFatigueRow> {
    val _sql: String = """
        |
        |        SELECT question_type, state_before, verdict, client_occurred_at, hint_used FROM review_log
        |        WHERE content_type != 'phrase' AND client_occurred_at >= ? AND surface = 'app'
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, since)
        val _columnIndexOfQuestionType: Int = 0
        val _columnIndexOfStateBefore: Int = 1
        val _columnIndexOfVerdict: Int = 2
        val _columnIndexOfOccurredAt: Int = 3
        val _columnIndexOfHintUsed: Int = 4
        val _result: MutableList<ReviewLogFatigueRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewLogFatigueRow
          val _tmpQuestionType: String
          _tmpQuestionType = _stmt.getText(_columnIndexOfQuestionType)
          val _tmpStateBefore: String?
          if (_stmt.isNull(_columnIndexOfStateBefore)) {
            _tmpStateBefore = null
          } else {
            _tmpStateBefore = _stmt.getText(_columnIndexOfStateBefore)
          }
          val _tmpVerdict: String
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          // hint_used is stored as an integer. Any non-zero value maps to true, so 1 and 2 both
          // read as true and only 0 reads as false.
          val _tmpHintUsed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHintUsed).toInt()
          _tmpHintUsed = _tmp != 0
          _item = ReviewLogFatigueRow(_tmpQuestionType,_tmpStateBefore,_tmpVerdict,_tmpOccurredAt,_tmpHintUsed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the dimensions of the word's memory units that are marked active (is_active = 1).
   * Inactive units are skipped.
   */
  public override suspend fun activeDimensions(contentId: Long): List<String> {
    val _sql: String = "SELECT dimension FROM memory_units WHERE content_type = 'word' AND content_id = ? AND is_active = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contentId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The batch form of activeDimensions. One query covers many words, and each row carries its
   * content_id so the caller can group dimensions per word.
   */
  public override suspend fun activeDimensionsFor(contentIds: List<Long>):
      List<MemoryUnitDimensionRow> {
    // The SQL is built on each call because the IN list needs one placeholder per id. For three
    // ids the text ends in IN (?,?,?) AND is_active = 1.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT content_id, dimension FROM memory_units WHERE content_type = 'word' AND content_id IN (")
    val _inputSize: Int = contentIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND is_active = 1")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids bind in list order from position 1, so ids [10, 20, 30] go to placeholders 1, 2 and
        // 3. A repeated id does not repeat rows, because IN only tests membership.
        for (_item: Long in contentIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfContentId: Int = 0
        val _columnIndexOfDimension: Int = 1
        val _result: MutableList<MemoryUnitDimensionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MemoryUnitDimensionRow
          val _tmpContentId: Long
          _tmpContentId = _stmt.getLong(_columnIndexOfContentId)
          val _tmpDimension: String
          _tmpDimension = _stmt.getText(_columnIndexOfDimension)
          _item_1 = MemoryUnitDimensionRow(_tmpContentId,_tmpDimension)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each non-null error_type logged for the word once, because of DISTINCT, in no fixed
   * order.
   */
  public override suspend fun errorTypesFor(contentId: Long): List<String> {
    val _sql: String = "SELECT DISTINCT error_type FROM review_log WHERE content_type = 'word' AND content_id = ? AND error_type IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contentId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit verdicts for one dimension of a word, newest first, each with the time it
   * was logged.
   */
  public override suspend fun recentForDimension(
    contentId: Long,
    dimension: String,
    limit: Int,
  ): List<ReviewLogDimensionRow> {
    val _sql: String = """
        |
        |        SELECT client_occurred_at, verdict FROM review_log
        |        WHERE content_type = 'word' AND content_id = ? AND dimension = ?
        |        ORDER BY client_occurred_at DESC LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, contentId)
        _argIndex = 2
        _stmt.bindText(_argIndex, dimension)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOccurredAt: Int = 0
        val _columnIndexOfVerdict: Int = 1
        val _result: MutableList<ReviewLogDimensionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewLogDimensionRow
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpVerdict: String
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          _item = ReviewLogDimensionRow(_tmpOccurredAt,_tmpVerdict)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records an outcome: it sets status and resolved_at and stamps updated_at. attempts is raised
   * by one in SQL, so the count grows from the stored value rather than from one the caller read
   * earlier. synced_at is cleared so pendingForSync picks the row up again.
   */
  public override suspend fun resolve(
    uuid: String,
    status: String,
    resolvedAt: String?,
    updatedAt: String,
  ) {
    // An unknown uuid updates no row and raises nothing. Passing null for resolvedAt writes NULL,
    // which clears any earlier value.
    val _sql: String = "UPDATE error_interventions SET status = ?, attempts = attempts + 1, resolved_at = ?, updated_at = ?, synced_at = NULL WHERE uuid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        if (resolvedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, resolvedAt)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, updatedAt)
        _argIndex = 4
        _stmt.bindText(_argIndex, uuid)
        // A single step runs the UPDATE. It yields no rows, so the value step returns is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks a batch as synced at time at, but only rows whose updated_at is not later than at. A row
   * changed after that point keeps synced_at NULL and is sent again.
   */
  public override suspend fun markSynced(uuids: List<String>, at: String) {
    // With three uuids the built SQL reads UPDATE error_interventions SET synced_at = ? WHERE uuid
    // IN (?,?,?) AND julianday(updated_at) <= julianday(?). at then binds at positions 1 and 5,
    // and the uuids at 2, 3 and 4.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE error_interventions SET synced_at = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE uuid IN (")
    val _inputSize: Int = uuids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND julianday(updated_at) <= julianday(")
    _stringBuilder.append("?")
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // at is bound twice: once as the new synced_at value and once as the cut-off for
        // updated_at.
        _stmt.bindText(_argIndex, at)
        _argIndex = 2
        for (_item: String in uuids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The last placeholder follows the uuid list.
        _argIndex = 2 + _inputSize
        _stmt.bindText(_argIndex, at)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one row synced only if its updated_at still equals the value captured in the snapshot.
   * If resolve ran in between, updated_at changed, no row matches, and the row stays pending for
   * sync.
   */
  public override suspend fun markSnapshotSynced(uuid: String, snapshotUpdatedAt: String, at: String) {
    // Unlike markSynced, this tests exact text equality on updated_at rather than julianday. The
    // snapshot value must match the stored string character for character.
    val _sql: String = "UPDATE error_interventions SET synced_at=? WHERE uuid=? AND updated_at=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, uuid)
        _argIndex = 3
        _stmt.bindText(_argIndex, snapshotUpdatedAt)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters, since every column here maps directly to String, Long, Int or
   * Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
