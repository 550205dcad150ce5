/*
 * Implements mission-completion storage on Room's SQLite statement API. Completions are recorded
 * through a prepared insert adapter, and the day's completed mission ids are read back with a
 * hand-stepped query. Both methods run their work through performSuspending on the shared
 * database, so they follow its connection handling.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrefen.japanese.data.db.entity.DailyMissionCompletion
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MissionDao_Impl(
  __db: RoomDatabase,
) : MissionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDailyMissionCompletion: EntityInsertAdapter<DailyMissionCompletion>
  init {
    this.__db = __db
    this.__insertAdapterOfDailyMissionCompletion = object : EntityInsertAdapter<DailyMissionCompletion>() {
      // A zero id becomes NULL through nullif, so SQLite assigns a new rowid. INSERT OR IGNORE
      // silently drops a row that breaks a constraint instead of throwing.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `daily_mission_completions` (`id`,`date`,`mission_id`,`completed_at`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DailyMissionCompletion) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.date)
        statement.bindText(3, entity.missionId)
        statement.bindText(4, entity.completedAt)
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction.
   */
  public override suspend fun insertCompletion(completion: DailyMissionCompletion): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDailyMissionCompletion.insert(_connection, completion)
  }

  public override suspend fun getCompletedMissionIds(date: String): List<String> {
    val _sql: String = "SELECT mission_id FROM daily_mission_completions WHERE date = ?"
    // The flags request a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is the only selected column. Each matching row adds one entry, so no matches
          // gives an empty list.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
