/*
 * Implements ContentMetaDao on a RoomDatabase: word_meta and custom_words reads, the sync fields
 * of word_lists, and batch reads of guest_word_progress. Each method prepares one statement on the
 * connection that performSuspending lends it, binds by position, maps rows by column name and
 * closes the statement in a finally block.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrefen.japanese.data.db.entity.CustomWord
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordMeta
import kotlin.reflect.KClass

/**
 * Each method borrows a connection through performSuspending(db, isReadOnly, inTransaction). Reads
 * pass (true, false) and get a read connection with no transaction. Insert, update and delete pass
 * (false, true) and run inside a write transaction. Every read looks up its result columns by
 * name, so it does not depend on column positions in SELECT *.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ContentMetaDao_Impl(
  __db: RoomDatabase,
) : ContentMetaDao {
  /**
   * This is the database that lends connections to every method. The DAO keeps no statement open
   * between calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertCustomWord call. Its SQL text comes from
   * createQuery.
   */
  private val __insertAdapterOfCustomWord: EntityInsertAdapter<CustomWord>
  init {
    this.__db = __db
    this.__insertAdapterOfCustomWord = object : EntityInsertAdapter<CustomWord>() {
      // nullif(?, 0) turns an id of 0 into NULL, so a CustomWord built with id = 0 gets a key
      // chosen by the database. A nonzero id is stored exactly as given. Because of OR ABORT, a
      // row that breaks a constraint, such as an existing id, fails the statement and leaves the
      // table unchanged.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `custom_words` (`id`,`surface`,`reading`,`meaning`,`note`,`source`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Binds positions 1 to 7 in the column order of the INSERT text. Reordering either the
      // columns or these binds without the other would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: CustomWord) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.surface)
        // A text bind needs a non-null value, so each nullable field binds NULL explicitly when it
        // is absent.
        val _tmpReading: String? = entity.reading
        if (_tmpReading == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpReading)
        }
        val _tmpMeaning: String? = entity.meaning
        if (_tmpMeaning == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpMeaning)
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpNote)
        }
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSource)
        }
        // createdAt is non-null in CustomWord, so it has no null branch.
        statement.bindText(7, entity.createdAt)
      }
    }
  }

  /**
   * Returns the row id of the new row. For example, an entity with id 0 might come back as 17, and
   * that number is the key later used by customWord and in list item ids. A constraint failure
   * propagates as an exception and returns no id.
   */
  public override suspend fun insertCustomWord(word: CustomWord): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCustomWord.insertAndReturnId(_connection, word)
    _result
  }

  /**
   * A list is pending when synced_at is NULL, when updated_at is NULL, or when updated_at is
   * greater than synced_at. The comparison is on stored text, so it follows time order only if
   * both columns use the same sortable format. A row whose two timestamps are equal is not
   * pending. Any later edit that advances updated_at makes it pending again.
   */
  public override suspend fun listsPendingSync(): List<WordList> {
    val _sql: String = "SELECT * FROM word_lists WHERE synced_at IS NULL OR updated_at IS NULL OR updated_at > synced_at ORDER BY sort_order, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are resolved once, before the loop. getColumnIndexOrThrow fails the whole
        // call if the table lacks one of these columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: MutableList<WordList> = mutableListOf()
        // step returns false after the last row. If no list is pending, the result is an empty
        // list, not null.
        while (_stmt.step()) {
          val _item: WordList
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          // icon, uuid, updated_at, deleted_at, source and synced_at are nullable and are checked
          // with isNull first. name and created_at are read directly because WordList declares
          // them non-null.
          val _tmpIcon: String?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          }
          val _tmpSortOrder: Int
          // The integer is read as a Long and then narrowed. toInt keeps only the low 32 bits, so
          // sort_order is expected to fit in Int range.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          // Arguments are passed by position in WordList's constructor order. Adding or reordering
          // a WordList field means this call must change the same way.
          _item = WordList(_tmpId,_tmpName,_tmpIcon,_tmpSortOrder,_tmpCreatedAt,_tmpUuid,_tmpUpdatedAt,_tmpDeletedAt,_tmpSource,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a getter throws partway through the
        // rows.
        _stmt.close()
      }
    }
  }

  /**
   * Steps at most once. With no match the result is null. If several lists share the uuid, the
   * query has no ORDER BY, so which of them comes back is not fixed.
   */
  public override suspend fun listByUuid(uuid: String): WordList? {
    val _sql: String = "SELECT * FROM word_lists WHERE uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indices start at 1. The single uuid fills the one placeholder.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "synced_at")
        val _result: WordList?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIcon: String?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          }
          val _tmpDeletedAt: String?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
          }
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          _result = WordList(_tmpId,_tmpName,_tmpIcon,_tmpSortOrder,_tmpCreatedAt,_tmpUuid,_tmpUpdatedAt,_tmpDeletedAt,_tmpSource,_tmpSyncedAt)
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
   * COUNT(*) always yields exactly one row, so the 0 in the else branch is only a fallback. For
   * example, a word in three list items, one of them soft-deleted, returns 2.
   */
  public override suspend fun listReferences(wordId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM word_list_items WHERE word_id = ? AND deleted_at IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, wordId)
        val _result: Int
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
   * The IN list is built on each call, with one placeholder per id from appendPlaceholders. For
   * example, ids [5, 9, 12] produce "IN (?,?,?)". An empty list produces "IN ()", which SQLite
   * accepts as matching nothing, so the result is empty. A list longer than SQLite's
   * host-parameter limit makes prepare fail.
   */
  public override suspend fun sameAsChineseIds(ids: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT word_id FROM word_meta WHERE same_as_chinese = 1 AND word_id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound in list order, one per placeholder. A repeated id takes two slots but
        // matches each row only once, so it adds no extra rows.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Long
          _item_1 = _stmt.getLong(0)
          // There is no ORDER BY, so the returned ids need not follow the order of the input list.
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The bound is inclusive. rank = 3000 returns words ranked 1 to 3000, plus any lower stored
   * ranks. Words with no rank are never returned.
   */
  public override suspend fun wordIdsWithRankUpTo(rank: Int): List<Long> {
    val _sql: String = "SELECT word_id FROM word_meta WHERE frequency_rank IS NOT NULL AND frequency_rank <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, rank.toLong())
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
   * Words without a word_meta row are simply absent, so the result can be shorter than ids.
   * Callers match rows by wordId, not by position.
   */
  public override suspend fun metaFor(ids: List<Long>): List<WordMeta> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM word_meta WHERE word_id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Indices are resolved after binding and before the first step. The column names of SELECT
        // * are known once the statement is prepared.
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfFrequencyRank: Int = getColumnIndexOrThrow(_stmt, "frequency_rank")
        val _columnIndexOfFrequencySource: Int = getColumnIndexOrThrow(_stmt, "frequency_source")
        val _columnIndexOfVerifiedStatus: Int = getColumnIndexOrThrow(_stmt, "verified_status")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verified_at")
        val _columnIndexOfPitchAccent: Int = getColumnIndexOrThrow(_stmt, "pitch_accent")
        val _columnIndexOfSameAsChinese: Int = getColumnIndexOrThrow(_stmt, "same_as_chinese")
        val _result: MutableList<WordMeta> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: WordMeta
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpFrequencyRank: Int?
          if (_stmt.isNull(_columnIndexOfFrequencyRank)) {
            _tmpFrequencyRank = null
          } else {
            // frequency_rank is optional, so NULL maps to a null Int rather than 0.
            _tmpFrequencyRank = _stmt.getLong(_columnIndexOfFrequencyRank).toInt()
          }
          val _tmpFrequencySource: String?
          if (_stmt.isNull(_columnIndexOfFrequencySource)) {
            _tmpFrequencySource = null
          } else {
            _tmpFrequencySource = _stmt.getText(_columnIndexOfFrequencySource)
          }
          val _tmpVerifiedStatus: String
          // verified_status is non-null in WordMeta and is read with no isNull check.
          _tmpVerifiedStatus = _stmt.getText(_columnIndexOfVerifiedStatus)
          val _tmpVerifiedAt: String?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getText(_columnIndexOfVerifiedAt)
          }
          val _tmpPitchAccent: String?
          if (_stmt.isNull(_columnIndexOfPitchAccent)) {
            _tmpPitchAccent = null
          } else {
            _tmpPitchAccent = _stmt.getText(_columnIndexOfPitchAccent)
          }
          // same_as_chinese is stored as an integer. Any nonzero value becomes true; 1 maps to
          // true and 0 to false.
          val _tmpSameAsChinese: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSameAsChinese).toInt()
          _tmpSameAsChinese = _tmp != 0
          _item_1 = WordMeta(_tmpWordId,_tmpFrequencyRank,_tmpFrequencySource,_tmpVerifiedStatus,_tmpVerifiedAt,_tmpPitchAccent,_tmpSameAsChinese)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The query has no LIMIT, but only the first row is stepped to, so at most one WordMeta is
   * built. A word without metadata gives null.
   */
  public override suspend fun meta(wordId: Long): WordMeta? {
    val _sql: String = "SELECT * FROM word_meta WHERE word_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, wordId)
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfFrequencyRank: Int = getColumnIndexOrThrow(_stmt, "frequency_rank")
        val _columnIndexOfFrequencySource: Int = getColumnIndexOrThrow(_stmt, "frequency_source")
        val _columnIndexOfVerifiedStatus: Int = getColumnIndexOrThrow(_stmt, "verified_status")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verified_at")
        val _columnIndexOfPitchAccent: Int = getColumnIndexOrThrow(_stmt, "pitch_accent")
        val _columnIndexOfSameAsChinese: Int = getColumnIndexOrThrow(_stmt, "same_as_chinese")
        val _result: WordMeta?
        if (_stmt.step()) {
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpFrequencyRank: Int?
          if (_stmt.isNull(_columnIndexOfFrequencyRank)) {
            _tmpFrequencyRank = null
          } else {
            _tmpFrequencyRank = _stmt.getLong(_columnIndexOfFrequencyRank).toInt()
          }
          val _tmpFrequencySource: String?
          if (_stmt.isNull(_columnIndexOfFrequencySource)) {
            _tmpFrequencySource = null
          } else {
            _tmpFrequencySource = _stmt.getText(_columnIndexOfFrequencySource)
          }
          val _tmpVerifiedStatus: String
          _tmpVerifiedStatus = _stmt.getText(_columnIndexOfVerifiedStatus)
          val _tmpVerifiedAt: String?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getText(_columnIndexOfVerifiedAt)
          }
          val _tmpPitchAccent: String?
          if (_stmt.isNull(_columnIndexOfPitchAccent)) {
            _tmpPitchAccent = null
          } else {
            _tmpPitchAccent = _stmt.getText(_columnIndexOfPitchAccent)
          }
          val _tmpSameAsChinese: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSameAsChinese).toInt()
          _tmpSameAsChinese = _tmp != 0
          _result = WordMeta(_tmpWordId,_tmpFrequencyRank,_tmpFrequencySource,_tmpVerifiedStatus,_tmpVerifiedAt,_tmpPitchAccent,_tmpSameAsChinese)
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
   * Words that have never been studied have no progress row and are left out. The result holds at
   * most one entry per matching row, in unspecified order.
   */
  public override suspend fun progressFor(ids: List<Long>): List<GuestWordProgress> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM guest_word_progress WHERE word_id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // All 21 progress columns are resolved here. A column that is missing from
        // guest_word_progress fails the call before any row is read.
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
        while (_stmt.step()) {
          val _item_1: GuestWordProgress
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEaseFactor: Double
          // ease_factor, interval_days, repetitions and both counts are non-null fields and are
          // read directly. The integers are narrowed with toInt.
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
          // is_favorite is an integer, and any nonzero value means true.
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
          // avg_response_ms is nullable and narrowed to Int when present.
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
          // stability and difficulty stay null when absent rather than defaulting to 0.0. Callers
          // can therefore tell "not yet computed" apart from a real zero.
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
          // self_assessed uses the same nonzero-is-true conversion. A second temporary is needed
          // because _tmp is already declared in this loop body.
          val _tmpSelfAssessed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSelfAssessed).toInt()
          _tmpSelfAssessed = _tmp_1 != 0
          val _tmpTotalReps: Int
          _tmpTotalReps = _stmt.getLong(_columnIndexOfTotalReps).toInt()
          // The 21 arguments are passed by position in GuestWordProgress's constructor order, so
          // they must track any change to that class.
          _item_1 = GuestWordProgress(_tmpId,_tmpWordId,_tmpStatus,_tmpEaseFactor,_tmpIntervalDays,_tmpRepetitions,_tmpNextReviewAt,_tmpCorrectCount,_tmpIncorrectCount,_tmpIsFavorite,_tmpNote,_tmpNoteUpdatedAt,_tmpFavoriteUpdatedAt,_tmpLastReviewedAt,_tmpAvgResponseMs,_tmpDifficultyScore,_tmpLastMode,_tmpStability,_tmpDifficulty,_tmpSelfAssessed,_tmpTotalReps)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is an exact equality match with the column's collation. Nothing here trims or normalises
   * surface. LIMIT 1 and a single step return the first match, or null.
   */
  public override suspend fun customWordBySurface(surface: String): CustomWord? {
    val _sql: String = "SELECT * FROM custom_words WHERE surface = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, surface)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _columnIndexOfReading: Int = getColumnIndexOrThrow(_stmt, "reading")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: CustomWord?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurface: String
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          val _tmpReading: String?
          if (_stmt.isNull(_columnIndexOfReading)) {
            _tmpReading = null
          } else {
            _tmpReading = _stmt.getText(_columnIndexOfReading)
          }
          val _tmpMeaning: String?
          if (_stmt.isNull(_columnIndexOfMeaning)) {
            _tmpMeaning = null
          } else {
            _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          // The seven fields are passed by position, in the same order the insert adapter binds
          // them.
          _result = CustomWord(_tmpId,_tmpSurface,_tmpReading,_tmpMeaning,_tmpNote,_tmpSource,_tmpCreatedAt)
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
   * Returns null when no row has this id, for example after deleteCustomWord has removed it.
   */
  public override suspend fun customWord(id: Long): CustomWord? {
    val _sql: String = "SELECT * FROM custom_words WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _columnIndexOfReading: Int = getColumnIndexOrThrow(_stmt, "reading")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: CustomWord?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurface: String
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          val _tmpReading: String?
          if (_stmt.isNull(_columnIndexOfReading)) {
            _tmpReading = null
          } else {
            _tmpReading = _stmt.getText(_columnIndexOfReading)
          }
          val _tmpMeaning: String?
          if (_stmt.isNull(_columnIndexOfMeaning)) {
            _tmpMeaning = null
          } else {
            _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _result = CustomWord(_tmpId,_tmpSurface,_tmpReading,_tmpMeaning,_tmpNote,_tmpSource,_tmpCreatedAt)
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
   * Ids with no row are skipped, and rows come back in no guaranteed order. An empty ids list
   * produces "IN ()" and an empty result.
   */
  public override suspend fun customWords(ids: List<Long>): List<CustomWord> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM custom_words WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _columnIndexOfReading: Int = getColumnIndexOrThrow(_stmt, "reading")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<CustomWord> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CustomWord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurface: String
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          val _tmpReading: String?
          if (_stmt.isNull(_columnIndexOfReading)) {
            _tmpReading = null
          } else {
            _tmpReading = _stmt.getText(_columnIndexOfReading)
          }
          val _tmpMeaning: String?
          if (_stmt.isNull(_columnIndexOfMeaning)) {
            _tmpMeaning = null
          } else {
            _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _item_1 = CustomWord(_tmpId,_tmpSurface,_tmpReading,_tmpMeaning,_tmpNote,_tmpSource,_tmpCreatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The join turns each list item's negative word_id back into a custom word id. For example,
   * custom word 42 appears in items as -(42 + 1000000000) = -1000000042. Soft-deleted items are
   * excluded. Rows are ordered by added_at, with item id breaking ties. An item whose custom word
   * no longer exists matches nothing under the inner join and so drops out.
   */
  public override suspend fun customWordsInList(listId: Long): List<CustomWord> {
    // trimMargin removes the leading | margins and the blank first and last lines. The extra
    // whitespace that remains has no effect on the SQL.
    val _sql: String = """
        |
        |        SELECT c.* FROM custom_words c
        |        JOIN word_list_items i ON i.word_id = -(c.id + 1000000000)
        |        WHERE i.list_id = ? AND i.deleted_at IS NULL
        |        ORDER BY i.added_at, i.id
        |    
        """.trimMargin()
    // The statement has one placeholder, the list id.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, listId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt, "surface")
        val _columnIndexOfReading: Int = getColumnIndexOrThrow(_stmt, "reading")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<CustomWord> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomWord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurface: String
          _tmpSurface = _stmt.getText(_columnIndexOfSurface)
          val _tmpReading: String?
          if (_stmt.isNull(_columnIndexOfReading)) {
            _tmpReading = null
          } else {
            _tmpReading = _stmt.getText(_columnIndexOfReading)
          }
          val _tmpMeaning: String?
          if (_stmt.isNull(_columnIndexOfMeaning)) {
            _tmpMeaning = null
          } else {
            _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _item = CustomWord(_tmpId,_tmpSurface,_tmpReading,_tmpMeaning,_tmpNote,_tmpSource,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Parameters are bound in SQL order (uuid, now, source, listId), which differs from the method's
   * own parameter order. Changing the UPDATE text means renumbering these binds.
   */
  public override suspend fun fillListSyncFields(
    listId: Long,
    uuid: String,
    now: String,
    source: String,
  ) {
    val _sql: String = "UPDATE word_lists SET uuid = ?, updated_at = ?, source = ?, synced_at = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        _argIndex = 2
        _stmt.bindText(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, source)
        _argIndex = 4
        _stmt.bindLong(_argIndex, listId)
        // A single step runs the UPDATE. No changed-row count is returned, so an unknown listId
        // updates nothing and gives no sign of it.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the custom_words row. List items that still hold -(id + 1000000000) are left in
   * place, and customWordsInList then skips them through its join. A missing id deletes nothing
   * and raises no error.
   */
  public override suspend fun deleteCustomWord(id: Long) {
    val _sql: String = "DELETE FROM custom_words WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single step executes the DELETE inside the write transaction opened by
        // performSuspending.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This DAO needs no type converters, so the list is empty. AppDatabase_Impl still registers that
   * empty list for ContentMetaDao.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
