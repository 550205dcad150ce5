/*
 * Implements ExposureLogDao on a Room database: exposure records are written once and read back in
 * batches of unsynced rows, oldest first. The same records can be counted per experiment or per
 * day, and are then stamped with a sync time. Every method runs its SQL on a connection from
 * performSuspending: reads use a read-only connection and writes run inside a transaction. Rows
 * whose synced_at is NULL form the pending queue. The expected order is insert, then pending to
 * fetch a batch, then markSynced with those uuids so they drop out of later pending calls.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.pelrefen.japanese.data.db.entity.ExposureLogEntry

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ExposureLogDao_Impl(
  __db: RoomDatabase,
) : ExposureLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfExposureLogEntry: EntityInsertAdapter<ExposureLogEntry>
  init {
    this.__db = __db
    // INSERT OR IGNORE makes an insert that conflicts with an existing row's key a silent no-op,
    // so the first stored row wins and a repeat insert never clears a synced_at already set.
    this.__insertAdapterOfExposureLogEntry = object : EntityInsertAdapter<ExposureLogEntry>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `exposure_log` (`uuid`,`experiment_id`,`variant`,`occurred_at`,`context`,`synced_at`) VALUES (?,?,?,?,?,?)"

      // Positions 1 to 6 must follow the column list in createQuery; absent context or syncedAt is
      // bound as SQL NULL rather than text, which is what lets a fresh entry appear in pending.
      protected override fun bind(statement: SQLiteStatement, entity: ExposureLogEntry) {
        statement.bindText(1, entity.uuid)
        statement.bindText(2, entity.experimentId)
        statement.bindText(3, entity.variant)
        statement.bindText(4, entity.occurredAt)
        val _tmpContext: String? = entity.context
        if (_tmpContext == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpContext)
        }
        val _tmpSyncedAt: String? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSyncedAt)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction; a duplicate entry is dropped by the adapter's SQL
   * instead of throwing.
   */
  public override suspend fun insert(entry: ExposureLogEntry): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfExposureLogEntry.insert(_connection, entry)
  }

  /**
   * Returns at most limit unsynced entries ordered by occurred_at as text, so the order is
   * chronological only when the stored strings sort that way; SQLite treats a negative limit as no
   * limit.
   */
  public override suspend fun pending(limit: Int): List<ExposureLogEntry> {
    val _sql: String = "SELECT * FROM exposure_log WHERE synced_at IS NULL ORDER BY occurred_at LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are found by name, so the mapping does not depend on the table's column order; a
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfExperimentId: Int = getColumnIndexOrThrow(_stmt, "experiment_id")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: MutableList<ExposureLogEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExposureLogEntry
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpExperimentId: String
          _tmpExperimentId = _stmt.getText(_columnIndexOfExperimentId)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpContext: String?
          if (_stmt.isNull(_columnIndexOfContext)) {
            _tmpContext = null
          } else {
            _tmpContext = _stmt.getText(_columnIndexOfContext)
          }
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          _item = ExposureLogEntry(_tmpUuid,_tmpExperimentId,_tmpVariant,_tmpOccurredAt,_tmpContext,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every exposure of the experiment, synced or not; COUNT(*) always returns one row, so
   * the 0 branch is reached only if no row comes back.
   */
  public override suspend fun countFor(experimentId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM exposure_log WHERE experiment_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, experimentId)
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
   * dayPrefix goes to LIKE verbatim, so the caller must add the wildcard: "D%" counts rows whose
   * occurred_at starts with D, while "D" alone matches only an exact value (ASCII
   * case-insensitive).
   */
  public override suspend fun countOnDay(experimentId: String, dayPrefix: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM exposure_log WHERE experiment_id = ? AND occurred_at LIKE ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, experimentId)
        _argIndex = 2
        _stmt.bindText(_argIndex, dayPrefix)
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
   * The SQL is built per call because the IN list needs one placeholder per uuid: for three uuids
   * it reads SET synced_at = ? WHERE uuid IN (?,?,?).
   */
  public override suspend fun markSynced(uuids: List<String>, at: String): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE exposure_log SET synced_at = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE uuid IN (")
    val _inputSize: Int = uuids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, at)
        _argIndex = 2
        // Bind order must mirror the placeholders: at takes parameter 1, so the uuids fill 2, 3, 4
        // and onward in list order.
        for (_item: String in uuids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step executes the UPDATE; uuids with no matching row are simply left unmatched.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters, as every column here binds directly as text or a number.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
