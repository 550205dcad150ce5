/*
 * Implements WordDao on a RoomDatabase: the word, meaning, example, usage, relation, pack and
 * word-list queries. Every method prepares its SQL on the connection that performSuspending lends
 * it, binds the arguments by 1-based position, maps each row by column name into the entity or
 * row class, and closes the statement in a finally block. Reads run on a read-only connection
 * without a transaction; inserts, deletes and updates run on a writable one inside a transaction.
 * Lists passed to IN (...) get one placeholder per element, so that SQL is built per call.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordListItem
import com.pelrefen.japanese.data.db.entity.WordMeaning
import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.data.db.entity.WordRelation
import com.pelrefen.japanese.data.db.entity.WordUsageItem
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class WordDao_Impl(
  __db: RoomDatabase,
) : WordDao {
  /**
   * Database that lends each method its connection through performSuspending; no connection or
   * statement is ever kept in a field, so every call prepares, uses and closes its own statement.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insertWordList call; it holds only SQL text and
   * binding code, so sharing it between calls shares no row data.
   */
  private val __insertAdapterOfWordList: EntityInsertAdapter<WordList>

  /**
   * Statement holder for insertWordListItem; because its SQL uses OR IGNORE, a conflicting row is
   * skipped without an exception and the existing row stays as it was.
   */
  private val __insertAdapterOfWordListItem: EntityInsertAdapter<WordListItem>

  /**
   * Statement holder for deleteWordList; it binds only the id of the WordList it is handed.
   */
  private val __deleteAdapterOfWordList: EntityDeleteOrUpdateAdapter<WordList>
  /**
   * Assigns the database before building the adapters; the adapters capture no connection here and
   * only receive one when a method passes in the connection lent by performSuspending.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfWordList = object : EntityInsertAdapter<WordList>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid; any other id is
      // stored as given, and OR REPLACE then removes a row with the same id (or other conflicting
      // key) before inserting, so the call overwrites rather than fails. The ten placeholders
      // follow the column list, which bind must match position by position.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `word_lists` (`id`,`name`,`icon`,`sort_order`,`created_at`,`uuid`,`updated_at`,`deleted_at`,`source`,`synced_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Binds positions 1 to 10 in the column order of createQuery; a reordered column list
      // without a matching change here would write values into the wrong columns without any
      // error.
      protected override fun bind(statement: SQLiteStatement, entity: WordList) {
        // The id is bound as is; the nullif in the SQL, not this code, decides whether 0 means a
        // new row.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        // Each nullable property is read once into a local so the null test and the bind see the
        // same value; absent values are bound as SQL NULL, not as an empty string.
        val _tmpIcon: String? = entity.icon
        if (_tmpIcon == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpIcon)
        }
        // sortOrder is widened to Long because SQLite integers are bound as 64-bit values; the
        // read side narrows it back with toInt.
        statement.bindLong(4, entity.sortOrder.toLong())
        // createdAt is non-null, so it is bound as text with no null branch.
        statement.bindText(5, entity.createdAt)
        val _tmpUuid: String? = entity.uuid
        if (_tmpUuid == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpUuid)
        }
        val _tmpUpdatedAt: String? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUpdatedAt)
        }
        val _tmpDeletedAt: String? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpDeletedAt)
        }
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSource)
        }
        val _tmpSyncedAt: String? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSyncedAt)
        }
      }
    }
    this.__insertAdapterOfWordListItem = object : EntityInsertAdapter<WordListItem>() {
      // An id of 0 again becomes NULL so SQLite picks the rowid. OR IGNORE, unlike the list
      // adapter's OR REPLACE, keeps an existing conflicting row untouched whatever its deleted_at
      // holds, so a removed item that still has a row must be restored through reviveWordListItem
      // instead.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `word_list_items` (`id`,`list_id`,`word_id`,`added_at`,`updated_at`,`deleted_at`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Binds the six columns by position in the order of createQuery; listId and wordId are plain
      // Longs with no null case.
      protected override fun bind(statement: SQLiteStatement, entity: WordListItem) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.listId)
        statement.bindLong(3, entity.wordId)
        // addedAt is non-null and bound as text; updatedAt and deletedAt below may be NULL.
        statement.bindText(4, entity.addedAt)
        val _tmpUpdatedAt: String? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUpdatedAt)
        }
        val _tmpDeletedAt: String? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDeletedAt)
        }
      }
    }
    this.__deleteAdapterOfWordList = object : EntityDeleteOrUpdateAdapter<WordList>() {
      // Matches on id only, so every other property of the passed WordList is ignored; an id with
      // no row deletes nothing and raises no error. The statement touches only word_lists and
      // issues nothing against word_list_items.
      protected override fun createQuery(): String = "DELETE FROM `word_lists` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WordList) {
        // Position 1 is the single placeholder in the WHERE clause.
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction and returns the rowid SQLite reports for
   * the insert; when the list was passed with id 0 this is the only way the caller learns the id
   * that nullif let SQLite assign.
   */
  public override suspend fun insertWordList(list: WordList): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWordList.insertAndReturnId(_connection, list)
    _result
  }

  /**
   * Writes one item; since OR IGNORE may skip the row, the Unit result gives no sign of whether
   * anything was stored.
   */
  public override suspend fun insertWordListItem(item: WordListItem): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWordListItem.insert(_connection, item)
  }

  /**
   * Deletes by the list's id inside a transaction; the number of rows affected is not returned to
   * the caller.
   */
  public override suspend fun deleteWordList(list: WordList): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfWordList.handle(_connection, list)
  }

  /**
   * Pages through one level in sort_order: limit 20 with offset 40 returns the 41st to 60th
   * matching rows, and an offset past the end returns an empty list.
   */
  public override suspend fun getWordsByLevel(
    level: String,
    limit: Int,
    offset: Int,
  ): List<Word> {
    // Three placeholders, bound in order as level, limit and offset; SQLite treats a negative
    // LIMIT as no limit.
    val _sql: String = "SELECT * FROM words WHERE jlpt_level = ? ORDER BY sort_order LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes start at 1 as SQLite requires; each index is set before its bind so the position
        // matches the placeholder order in the SQL.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, offset.toLong())
        // Columns are looked up by name once per call, before any row is stepped, because SELECT *
        // returns them in table order; a column the table lacks makes getColumnIndexOrThrow throw
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        // Starts empty, so no matching rows yields an empty list, never null.
        val _result: MutableList<Word> = mutableListOf()
        // step advances one row per loop and returns false after the last, ending the loop.
        while (_stmt.step()) {
          val _item: Word
          val _tmpId: Long
          // id is a non-null Long, read directly.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          // kanji is nullable, so SQL NULL is tested first and mapped to Kotlin null; calling
          // getText on a NULL column would not give null.
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          // kana, romaji, primary_meaning and part_of_speech go into non-null Word fields, so they
          // are read with no NULL test.
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          // chinese_trap, memory_hook, audio_url and stroke_data below are nullable and each gets
          // the same NULL test before being read.
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          // SQLite returns integers as Long; toInt keeps the low 32 bits, so a value beyond the
          // Int range would wrap rather than fail.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // frequency and jlpt_frequency are nullable Ints: a NULL column gives null rather than
          // 0, which the ordering queries elsewhere rely on to tell missing values apart.
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          // Arguments are passed by position, so this order must match Word's constructor exactly;
          // swapping two String arguments would still compile and silently mix up fields.
          _item = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item)
        }
        // The list is the value of the lambda and so the value performSuspending returns.
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the word with this id, or null when no row matches.
   */
  public override suspend fun getWordById(id: Long): Word? {
    val _sql: String = "SELECT * FROM words WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is the only parameter, at position 1.
        _stmt.bindLong(_argIndex, id)
        // Column indexes are resolved the same way as in the list queries, even though at most one
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: Word?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          // The mapping matches the list queries field for field, so a Word read here equals one
          // read by getWordsByLevel for the same row.
          _result = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
        } else {
          // No row means the id is unknown, so the caller gets null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the words whose ids appear in the list, in no defined order; ids with no row are
   * skipped, and a duplicated id still yields its row once, since IN tests membership.
   */
  public override suspend fun getWordsByIds(ids: List<Long>): List<Word> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The IN list is built at call time because the number of placeholders depends on how many ids
    // are passed.
    _stringBuilder.append("SELECT * FROM words WHERE id IN (")
    val _inputSize: Int = ids.size
    // Appends one placeholder per id, comma-separated: three ids give "?,?,?". An empty list gives
    // "IN ()", which SQLite accepts and which matches no row. A list longer than SQLite's
    // host-parameter limit fails when the statement is prepared.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order at positions 1 to n, matching the placeholders appended
        // above.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Column indexes are resolved only after every id is bound, though binding does not change
        // the result columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: MutableList<Word> = mutableListOf()
        // Rows arrive in whatever order SQLite chooses, not in the order of the ids list.
        while (_stmt.step()) {
          val _item_1: Word
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          // Named _item_1 because _item is already the loop variable of the binding loop above.
          _item_1 = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same lookup as getWordsByIds, but ordered by sort_order, so the result order is fixed by the
   * table, not by the order of ids.
   */
  public override suspend fun getWordsByIdsSorted(ids: List<Long>): List<Word> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM words WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // ORDER BY follows the closing parenthesis of the IN list, so it is appended in the same call
    // that closes it.
    _stringBuilder.append(") ORDER BY sort_order")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Positions 1 to n again match the n placeholders; no other parameter is bound, so n is
        // the last position.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: MutableList<Word> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Word
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          _item_1 = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks up to limit words of one level that are not mastered or expert and not in excludeIds,
   * most frequent first.
   */
  public override suspend fun getStudyWords(
    level: String,
    excludeIds: List<Long>,
    limit: Int,
  ): List<Word> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // Each trimMargin block contributes only a line break between fragments; the whitespace does
    // not change the SQL, only its layout.
    _stringBuilder.append("""
        |
        |""".trimMargin())
    _stringBuilder.append("        SELECT w.* FROM words w")
    _stringBuilder.append("""
        |
        |""".trimMargin())
    // LEFT JOIN keeps words with no guest_word_progress row, whose p columns are then NULL.
    _stringBuilder.append("        LEFT JOIN guest_word_progress p ON p.word_id = w.id")
    _stringBuilder.append("""
        |
        |""".trimMargin())
    _stringBuilder.append("        WHERE w.jlpt_level = ")
    // Position 1 is the level; every later position depends on how many ids are excluded.
    _stringBuilder.append("?")
    _stringBuilder.append("""
        |
        |""".trimMargin())
    // p.status IS NULL admits both words with no progress row and rows whose status is NULL;
    // without it, NOT IN on a NULL status would yield NULL and drop those words.
    _stringBuilder.append("        AND (p.status IS NULL OR p.status NOT IN ('mastered', 'expert'))")
    _stringBuilder.append("""
        |
        |""".trimMargin())
    // With an empty excludeIds the clause becomes "w.id NOT IN ()", which SQLite treats as true
    // for every row, so nothing is excluded.
    _stringBuilder.append("        AND w.id NOT IN (")
    val _inputSize: Int = excludeIds.size
    // One placeholder per excluded id: two ids give "?,?", placed between the level and limit
    // placeholders.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("""
        |
        |""".trimMargin())
    // Words with no frequency are treated as 999999, so a word with frequency 12 comes before one
    // with NULL; ties fall back to sort_order.
    _stringBuilder.append("        ORDER BY COALESCE(w.frequency, 999999) ASC, w.sort_order ASC")
    _stringBuilder.append("""
        |
        |""".trimMargin())
    _stringBuilder.append("        LIMIT ")
    // The limit placeholder is the last one, after every excluded id.
    _stringBuilder.append("?")
    _stringBuilder.append("""
        |
        |""".trimMargin())
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions run level at 1, excluded ids from 2 to 1 + n, then limit at 2 + n: excludeIds
        // [5, 9] gives level 1, 5 at 2, 9 at 3 and limit 4.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        for (_item: Long in excludeIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Resetting to 2 + n, rather than trusting where the loop stopped, pins the limit to the
        // position after the last excluded id; with an empty list that is 2.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        // The result columns come only from w.*, so the names below resolve to the words table and
        // not to the progress columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: MutableList<Word> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Word
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          // The mapping is the same as in the other Word queries; only the SQL decides which words
          // appear.
          _item_1 = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only ids of level words that have no progress row or whose status is 'new', ordered
   * like getStudyWords.
   */
  public override suspend fun getNewWordIds(level: String, limit: Int): List<Long> {
    // trimMargin strips the margin up to each pipe; the leading and trailing blank lines do not
    // change the SQL.
    val _sql: String = """
        |
        |        SELECT w.id FROM words w
        |        LEFT JOIN guest_word_progress p ON p.word_id = w.id
        |        WHERE w.jlpt_level = ?
        |        AND (p.word_id IS NULL OR p.status = 'new')
        |        ORDER BY COALESCE(w.frequency, 999999) ASC, w.sort_order ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        // Position 2 is the LIMIT, which caps how many ids come back.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // The single selected column is w.id, so it is read by position 0 with no name lookup.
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
   * Same as getNewWordIds except that status 'suspected_known' also counts, so this result
   * contains every id getNewWordIds would return under the same limit and ordering.
   */
  public override suspend fun getUnlearnedWordIds(level: String, limit: Int): List<Long> {
    val _sql: String = """
        |
        |        SELECT w.id FROM words w
        |        LEFT JOIN guest_word_progress p ON p.word_id = w.id
        |        WHERE w.jlpt_level = ?
        |        AND (p.word_id IS NULL OR p.status IN ('new', 'suspected_known'))
        |        ORDER BY COALESCE(w.frequency, 999999) ASC, w.sort_order ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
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
   * Orders candidate words by how far their difficulty score lies from targetAccuracy, nearest
   * first, skipping mastered and expert words.
   */
  public override suspend fun getAdaptiveStudyQueue(
    level: String,
    targetAccuracy: Double,
    limit: Int,
  ): List<Word> {
    // A word with no progress row, or a NULL score, is scored as 0.5: with targetAccuracy 0.7, a
    // score of 0.65 (distance 0.05) comes before an unscored word (distance 0.2). Equal distances
    // have no tiebreak, so their order is not fixed.
    val _sql: String = """
        |
        |        SELECT w.* FROM words w
        |        LEFT JOIN guest_word_progress p ON p.word_id = w.id
        |        WHERE w.jlpt_level = ?
        |        AND (p.status IS NULL OR p.status NOT IN ('mastered', 'expert'))
        |        ORDER BY ABS(COALESCE(p.difficulty_score, 0.5) - ?)
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        // targetAccuracy is bound as a REAL so the subtraction in ORDER BY is done in floating
        // point.
        _stmt.bindDouble(_argIndex, targetAccuracy)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        // As in getStudyWords, only w.* is selected, so these names resolve to the words table.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: MutableList<Word> = mutableListOf()
        while (_stmt.step()) {
          val _item: Word
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          _item = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every meaning of one word, ordered by its sort_order.
   */
  public override suspend fun getMeanings(wordId: Long): List<WordMeaning> {
    val _sql: String = "SELECT * FROM word_meanings WHERE word_id = ? ORDER BY sort_order"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, wordId)
        // The seven names must all exist in word_meanings or the call throws before reading rows.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfMeaningJa: Int = getColumnIndexOrThrow(_stmt, "meaning_ja")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfIsPrimary: Int = getColumnIndexOrThrow(_stmt, "is_primary")
        val _result: MutableList<WordMeaning> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordMeaning
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          // meaning_ja and part_of_speech are nullable here, unlike part_of_speech in Word, which
          // is non-null.
          val _tmpMeaningJa: String?
          if (_stmt.isNull(_columnIndexOfMeaningJa)) {
            _tmpMeaningJa = null
          } else {
            _tmpMeaningJa = _stmt.getText(_columnIndexOfMeaningJa)
          }
          val _tmpPartOfSpeech: String?
          if (_stmt.isNull(_columnIndexOfPartOfSpeech)) {
            _tmpPartOfSpeech = null
          } else {
            _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // is_primary is stored as an integer; any non-zero value becomes true, so 1 reads as
          // true and 0 as false.
          val _tmpIsPrimary: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrimary).toInt()
          _tmpIsPrimary = _tmp != 0
          _item = WordMeaning(_tmpId,_tmpWordId,_tmpMeaning,_tmpMeaningJa,_tmpPartOfSpeech,_tmpSortOrder,_tmpIsPrimary)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches meanings for several words in one statement; results from different words are
   * interleaved by sort_order, so callers must group them by wordId. An empty list gives "IN ()"
   * and no rows.
   */
  public override suspend fun getMeaningsBatch(wordIds: List<Long>): List<WordMeaning> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM word_meanings WHERE word_id IN (")
    val _inputSize: Int = wordIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Sorting is by sort_order alone, so two words whose meanings share a sort_order value come
    // back in no fixed order among themselves.
    _stringBuilder.append(") ORDER BY sort_order")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds one word id per placeholder, from position 1 upward.
        for (_item: Long in wordIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfMeaningJa: Int = getColumnIndexOrThrow(_stmt, "meaning_ja")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfIsPrimary: Int = getColumnIndexOrThrow(_stmt, "is_primary")
        val _result: MutableList<WordMeaning> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: WordMeaning
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpMeaningJa: String?
          if (_stmt.isNull(_columnIndexOfMeaningJa)) {
            _tmpMeaningJa = null
          } else {
            _tmpMeaningJa = _stmt.getText(_columnIndexOfMeaningJa)
          }
          val _tmpPartOfSpeech: String?
          if (_stmt.isNull(_columnIndexOfPartOfSpeech)) {
            _tmpPartOfSpeech = null
          } else {
            _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpIsPrimary: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPrimary).toInt()
          _tmpIsPrimary = _tmp != 0
          _item_1 = WordMeaning(_tmpId,_tmpWordId,_tmpMeaning,_tmpMeaningJa,_tmpPartOfSpeech,_tmpSortOrder,_tmpIsPrimary)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the example sentences of one word in sort_order.
   */
  public override suspend fun getExamples(wordId: Long): List<WordExample> {
    val _sql: String = "SELECT * FROM word_examples WHERE word_id = ? ORDER BY sort_order"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, wordId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        // sentence_ja, sentence_kana and sentence_zh are non-null in WordExample; only audio_url
        // and its NULL test below can be absent.
        val _columnIndexOfSentenceJa: Int = getColumnIndexOrThrow(_stmt, "sentence_ja")
        val _columnIndexOfSentenceKana: Int = getColumnIndexOrThrow(_stmt, "sentence_kana")
        val _columnIndexOfSentenceZh: Int = getColumnIndexOrThrow(_stmt, "sentence_zh")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _result: MutableList<WordExample> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordExample
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpSentenceJa: String
          _tmpSentenceJa = _stmt.getText(_columnIndexOfSentenceJa)
          val _tmpSentenceKana: String
          _tmpSentenceKana = _stmt.getText(_columnIndexOfSentenceKana)
          val _tmpSentenceZh: String
          _tmpSentenceZh = _stmt.getText(_columnIndexOfSentenceZh)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpSortOrder: Int
          // sort_order is narrowed from Long to Int with toInt, as in every other entity read
          // here.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = WordExample(_tmpId,_tmpWordId,_tmpSentenceJa,_tmpSentenceKana,_tmpSentenceZh,_tmpAudioUrl,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Batch form of getExamples; rows of different words are interleaved by sort_order and must be
   * grouped by wordId.
   */
  public override suspend fun getExamplesBatch(wordIds: List<Long>): List<WordExample> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM word_examples WHERE word_id IN (")
    val _inputSize: Int = wordIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY sort_order")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Word ids are bound in list order at positions 1 to n.
        for (_item: Long in wordIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfSentenceJa: Int = getColumnIndexOrThrow(_stmt, "sentence_ja")
        val _columnIndexOfSentenceKana: Int = getColumnIndexOrThrow(_stmt, "sentence_kana")
        val _columnIndexOfSentenceZh: Int = getColumnIndexOrThrow(_stmt, "sentence_zh")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _result: MutableList<WordExample> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: WordExample
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpSentenceJa: String
          _tmpSentenceJa = _stmt.getText(_columnIndexOfSentenceJa)
          val _tmpSentenceKana: String
          _tmpSentenceKana = _stmt.getText(_columnIndexOfSentenceKana)
          val _tmpSentenceZh: String
          _tmpSentenceZh = _stmt.getText(_columnIndexOfSentenceZh)
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item_1 = WordExample(_tmpId,_tmpWordId,_tmpSentenceJa,_tmpSentenceKana,_tmpSentenceZh,_tmpAudioUrl,_tmpSortOrder)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one word's usage items in sort_order, each marked correct or incorrect.
   */
  public override suspend fun getUsageItems(wordId: Long): List<WordUsageItem> {
    val _sql: String = "SELECT * FROM word_usage_items WHERE word_id = ? ORDER BY sort_order"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, wordId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfIsCorrect: Int = getColumnIndexOrThrow(_stmt, "is_correct")
        val _columnIndexOfSentenceJa: Int = getColumnIndexOrThrow(_stmt, "sentence_ja")
        val _columnIndexOfSentenceKana: Int = getColumnIndexOrThrow(_stmt, "sentence_kana")
        val _columnIndexOfSentenceZh: Int = getColumnIndexOrThrow(_stmt, "sentence_zh")
        val _columnIndexOfErrorKind: Int = getColumnIndexOrThrow(_stmt, "error_kind")
        val _columnIndexOfExplanation: Int = getColumnIndexOrThrow(_stmt, "explanation")
        val _columnIndexOfFix: Int = getColumnIndexOrThrow(_stmt, "fix")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _result: MutableList<WordUsageItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordUsageItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          // is_correct follows the same integer rule as is_primary: non-zero reads as true.
          val _tmpIsCorrect: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCorrect).toInt()
          _tmpIsCorrect = _tmp != 0
          val _tmpSentenceJa: String
          _tmpSentenceJa = _stmt.getText(_columnIndexOfSentenceJa)
          val _tmpSentenceKana: String
          _tmpSentenceKana = _stmt.getText(_columnIndexOfSentenceKana)
          val _tmpSentenceZh: String
          _tmpSentenceZh = _stmt.getText(_columnIndexOfSentenceZh)
          // error_kind, explanation and fix are nullable, so each may be null regardless of
          // is_correct.
          val _tmpErrorKind: String?
          if (_stmt.isNull(_columnIndexOfErrorKind)) {
            _tmpErrorKind = null
          } else {
            _tmpErrorKind = _stmt.getText(_columnIndexOfErrorKind)
          }
          val _tmpExplanation: String?
          if (_stmt.isNull(_columnIndexOfExplanation)) {
            _tmpExplanation = null
          } else {
            _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          }
          val _tmpFix: String?
          if (_stmt.isNull(_columnIndexOfFix)) {
            _tmpFix = null
          } else {
            _tmpFix = _stmt.getText(_columnIndexOfFix)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = WordUsageItem(_tmpId,_tmpWordId,_tmpIsCorrect,_tmpSentenceJa,_tmpSentenceKana,_tmpSentenceZh,_tmpErrorKind,_tmpExplanation,_tmpFix,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the relations recorded for one word as the first member; relations stored with this
   * word only as related_word_id are not found by this query.
   */
  public override suspend fun getRelations(wordId: Long): List<WordRelation> {
    val _sql: String = "SELECT * FROM word_relations WHERE word_id = ? ORDER BY sort_order"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, wordId)
        // No id column is read, so WordRelation is built from these four columns alone.
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfRelatedWordId: Int = getColumnIndexOrThrow(_stmt, "related_word_id")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relation_type")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _result: MutableList<WordRelation> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordRelation
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpRelatedWordId: Long
          _tmpRelatedWordId = _stmt.getLong(_columnIndexOfRelatedWordId)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = WordRelation(_tmpWordId,_tmpRelatedWordId,_tmpRelationType,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Batch form of getRelations; rows for different words interleave by sort_order, so callers must
   * group them by wordId.
   */
  public override suspend fun getRelationsBatch(wordIds: List<Long>): List<WordRelation> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM word_relations WHERE word_id IN (")
    val _inputSize: Int = wordIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY sort_order")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds one word id per placeholder from position 1.
        for (_item: Long in wordIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "word_id")
        val _columnIndexOfRelatedWordId: Int = getColumnIndexOrThrow(_stmt, "related_word_id")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relation_type")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _result: MutableList<WordRelation> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: WordRelation
          val _tmpWordId: Long
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId)
          val _tmpRelatedWordId: Long
          _tmpRelatedWordId = _stmt.getLong(_columnIndexOfRelatedWordId)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item_1 = WordRelation(_tmpWordId,_tmpRelatedWordId,_tmpRelationType,_tmpSortOrder)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each relation of the three listed types together with both words' display fields, as
   * one flat row per relation.
   */
  public override suspend fun relationPairs(): List<RelationPairRow> {
    // r.word_id < r.related_word_id keeps one row per ordered pair: a relation stored in both
    // directions appears once, while one stored only with the larger id first is left out. The
    // inner JOINs also drop relations whose either word is missing from words.
    val _sql: String = """
        |
        |    SELECT r.relation_type AS relation_type,
        |           a.id AS a_id, a.kanji AS a_kanji, a.kana AS a_kana, a.jlpt_level AS a_level,
        |           a.primary_meaning AS a_meaning, a.part_of_speech AS a_pos, a.frequency AS a_freq,
        |           b.id AS b_id, b.kanji AS b_kanji, b.kana AS b_kana, b.jlpt_level AS b_level,
        |           b.primary_meaning AS b_meaning, b.part_of_speech AS b_pos, b.frequency AS b_freq
        |    FROM word_relations r
        |    JOIN words a ON a.id = r.word_id
        |    JOIN words b ON b.id = r.related_word_id
        |    WHERE r.word_id < r.related_word_id
        |      AND r.relation_type IN ('pair', 'antonym', 'synonym')
        |""".trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are fixed by position rather than looked up by name, so they rely on the SELECT
        // list order: adding, removing or reordering a selected column shifts every later index.
        val _columnIndexOfRelationType: Int = 0
        val _columnIndexOfAId: Int = 1
        val _columnIndexOfAKanji: Int = 2
        val _columnIndexOfAKana: Int = 3
        val _columnIndexOfALevel: Int = 4
        val _columnIndexOfAMeaning: Int = 5
        val _columnIndexOfAPartOfSpeech: Int = 6
        val _columnIndexOfAFrequency: Int = 7
        val _columnIndexOfBId: Int = 8
        val _columnIndexOfBKanji: Int = 9
        val _columnIndexOfBKana: Int = 10
        val _columnIndexOfBLevel: Int = 11
        val _columnIndexOfBMeaning: Int = 12
        val _columnIndexOfBPartOfSpeech: Int = 13
        val _columnIndexOfBFrequency: Int = 14
        val _result: MutableList<RelationPairRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RelationPairRow
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpAId: Long
          _tmpAId = _stmt.getLong(_columnIndexOfAId)
          // Each word's kanji can be NULL, so a's and b's kanji are tested before reading; kana,
          // level, meaning and part of speech are read as non-null.
          val _tmpAKanji: String?
          if (_stmt.isNull(_columnIndexOfAKanji)) {
            _tmpAKanji = null
          } else {
            _tmpAKanji = _stmt.getText(_columnIndexOfAKanji)
          }
          val _tmpAKana: String
          _tmpAKana = _stmt.getText(_columnIndexOfAKana)
          val _tmpALevel: String
          _tmpALevel = _stmt.getText(_columnIndexOfALevel)
          val _tmpAMeaning: String
          _tmpAMeaning = _stmt.getText(_columnIndexOfAMeaning)
          val _tmpAPartOfSpeech: String
          _tmpAPartOfSpeech = _stmt.getText(_columnIndexOfAPartOfSpeech)
          // a_freq can be NULL and maps to null, not 0.
          val _tmpAFrequency: Int?
          if (_stmt.isNull(_columnIndexOfAFrequency)) {
            _tmpAFrequency = null
          } else {
            _tmpAFrequency = _stmt.getLong(_columnIndexOfAFrequency).toInt()
          }
          // b's columns start at index 8, directly after a's seven columns and the relation_type
          // at 0.
          val _tmpBId: Long
          _tmpBId = _stmt.getLong(_columnIndexOfBId)
          val _tmpBKanji: String?
          if (_stmt.isNull(_columnIndexOfBKanji)) {
            _tmpBKanji = null
          } else {
            _tmpBKanji = _stmt.getText(_columnIndexOfBKanji)
          }
          val _tmpBKana: String
          _tmpBKana = _stmt.getText(_columnIndexOfBKana)
          val _tmpBLevel: String
          _tmpBLevel = _stmt.getText(_columnIndexOfBLevel)
          val _tmpBMeaning: String
          _tmpBMeaning = _stmt.getText(_columnIndexOfBMeaning)
          val _tmpBPartOfSpeech: String
          _tmpBPartOfSpeech = _stmt.getText(_columnIndexOfBPartOfSpeech)
          val _tmpBFrequency: Int?
          if (_stmt.isNull(_columnIndexOfBFrequency)) {
            _tmpBFrequency = null
          } else {
            _tmpBFrequency = _stmt.getLong(_columnIndexOfBFrequency).toInt()
          }
          // Fifteen arguments passed by position, so their order must track RelationPairRow's
          // constructor.
          _item = RelationPairRow(_tmpRelationType,_tmpAId,_tmpAKanji,_tmpAKana,_tmpALevel,_tmpAMeaning,_tmpAPartOfSpeech,_tmpAFrequency,_tmpBId,_tmpBKanji,_tmpBKana,_tmpBLevel,_tmpBMeaning,_tmpBPartOfSpeech,_tmpBFrequency)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every pack ordered by id, with no filter on is_free or price.
   */
  public override suspend fun getAllPacks(): List<WordPack> {
    val _sql: String = "SELECT * FROM word_packs ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceCny: Int = getColumnIndexOrThrow(_stmt, "price_cny")
        val _columnIndexOfIsFree: Int = getColumnIndexOrThrow(_stmt, "is_free")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "word_count")
        val _columnIndexOfIconEmoji: Int = getColumnIndexOrThrow(_stmt, "icon_emoji")
        val _result: MutableList<WordPack> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordPack
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          // price_cny is read as a Double and is null when the column is NULL; a NULL price does
          // not imply a free pack, which is the separate is_free flag.
          val _tmpPriceCny: Double?
          if (_stmt.isNull(_columnIndexOfPriceCny)) {
            _tmpPriceCny = null
          } else {
            _tmpPriceCny = _stmt.getDouble(_columnIndexOfPriceCny)
          }
          val _tmpIsFree: Boolean
          val _tmp: Int
          // is_free follows the integer-to-Boolean rule used elsewhere: non-zero is true.
          _tmp = _stmt.getLong(_columnIndexOfIsFree).toInt()
          _tmpIsFree = _tmp != 0
          val _tmpWordCount: Int
          // word_count is read from the pack row as stored; this call does not count
          // word_pack_items.
          _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          val _tmpIconEmoji: String?
          if (_stmt.isNull(_columnIndexOfIconEmoji)) {
            _tmpIconEmoji = null
          } else {
            _tmpIconEmoji = _stmt.getText(_columnIndexOfIconEmoji)
          }
          _item = WordPack(_tmpId,_tmpName,_tmpCategory,_tmpDescription,_tmpPriceCny,_tmpIsFree,_tmpWordCount,_tmpIconEmoji)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one pack, or null when no row has this id.
   */
  public override suspend fun getPackById(packId: Long): WordPack? {
    val _sql: String = "SELECT * FROM word_packs WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, packId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPriceCny: Int = getColumnIndexOrThrow(_stmt, "price_cny")
        val _columnIndexOfIsFree: Int = getColumnIndexOrThrow(_stmt, "is_free")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "word_count")
        val _columnIndexOfIconEmoji: Int = getColumnIndexOrThrow(_stmt, "icon_emoji")
        val _result: WordPack?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpPriceCny: Double?
          if (_stmt.isNull(_columnIndexOfPriceCny)) {
            _tmpPriceCny = null
          } else {
            _tmpPriceCny = _stmt.getDouble(_columnIndexOfPriceCny)
          }
          val _tmpIsFree: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFree).toInt()
          _tmpIsFree = _tmp != 0
          val _tmpWordCount: Int
          _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          val _tmpIconEmoji: String?
          if (_stmt.isNull(_columnIndexOfIconEmoji)) {
            _tmpIconEmoji = null
          } else {
            _tmpIconEmoji = _stmt.getText(_columnIndexOfIconEmoji)
          }
          _result = WordPack(_tmpId,_tmpName,_tmpCategory,_tmpDescription,_tmpPriceCny,_tmpIsFree,_tmpWordCount,_tmpIconEmoji)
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
   * Returns the word ids in one pack; with no ORDER BY the order is whatever SQLite produces, and
   * an unknown pack gives an empty list.
   */
  public override suspend fun getPackWordIds(packId: Long): List<Long> {
    val _sql: String = "SELECT word_id FROM word_pack_items WHERE pack_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, packId)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // The query selects a single column, so it is read by position 0.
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
   * Lists are ordered by sort_order, and lists sharing a sort_order put the larger created_at
   * first; created_at is TEXT, so that comparison is by text, not by parsed time. Rows with
   * deleted_at set are still returned.
   */
  public override suspend fun getAllWordLists(): List<WordList> {
    val _sql: String = "SELECT * FROM word_lists ORDER BY sort_order ASC, created_at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // All ten columns of word_lists must exist, matching the ten the insert adapter writes.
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
        while (_stmt.step()) {
          val _item: WordList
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
          // sort_order is narrowed to Int, the reverse of the widening in the insert adapter.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          // uuid, updated_at, deleted_at, source and synced_at are all nullable and get the same
          // NULL test.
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
          // The WordList is built with the same field order as the insert adapter binds, so a list
          // read here and written back with insertWordList keeps every column.
          _item = WordList(_tmpId,_tmpName,_tmpIcon,_tmpSortOrder,_tmpCreatedAt,_tmpUuid,_tmpUpdatedAt,_tmpDeletedAt,_tmpSource,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the list with this id, or null; a list with deleted_at set is still returned.
   */
  public override suspend fun getWordListById(listId: Long): WordList? {
    val _sql: String = "SELECT * FROM word_lists WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, listId)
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
   * Returns the largest sort_order across all lists, or 0 when there are none: lists at 1 and 3
   * give 3, an empty table gives 0.
   */
  public override suspend fun getMaxWordListSortOrder(): Int {
    // COALESCE turns the NULL that MAX returns on an empty table into 0; rows with deleted_at set
    // still count toward the maximum.
    val _sql: String = "SELECT COALESCE(MAX(sort_order), 0) FROM word_lists"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate query without GROUP BY always yields one row, so this step succeeds and the
        // COALESCE result is read.
        if (_stmt.step()) {
          val _tmp: Int
          // The single result column is read by position 0 and narrowed to Int.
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
   * Returns the word ids of a list's live items; rows with deleted_at set are left out, so
   * soft-deleted items vanish here without their rows being removed.
   */
  public override suspend fun getWordListItemIds(listId: Long): List<Long> {
    val _sql: String = "SELECT word_id FROM word_list_items WHERE list_id = ? AND deleted_at IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, listId)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // Only word_id is selected, so position 0 is that column.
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
   * Counts only live items, matching getWordListItemIds: for one list, the count equals the size
   * of that list of ids.
   */
  public override suspend fun getWordListItemCount(listId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM word_list_items WHERE list_id = ? AND deleted_at IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, listId)
        val _result: Int
        // COUNT(*) always returns one row, giving 0 for a list with no live items.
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
   * Finds other words with exactly the same kana, skipping excludeId, at most 10 in sort_order;
   * the cap is written into the SQL, not passed by the caller.
   */
  public override suspend fun getWordsByKana(kana: String, excludeId: Long): List<Word> {
    val _sql: String = "SELECT * FROM words WHERE kana = ? AND id != ? ORDER BY sort_order LIMIT 10"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // kana is compared as stored, so stored kana carrying extra marks will not match here;
        // homophoneCandidates strips two such marks before comparing.
        _stmt.bindText(_argIndex, kana)
        _argIndex = 2
        _stmt.bindLong(_argIndex, excludeId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: MutableList<Word> = mutableListOf()
        while (_stmt.step()) {
          val _item: Word
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          _item = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds words whose kana matches after two tilde marks are removed from the stored kana,
   * excluding excludeId and any word with no usable kanji.
   */
  public override suspend fun homophoneCandidates(kana: String, excludeId: Long): List<HomophoneRow> {
    // The nested REPLACE calls strip both tilde marks from the stored kana only; the bound kana is
    // compared unchanged, so it must already be free of them to match. Words whose kanji is NULL,
    // blank after TRIM, or identical to their kana are dropped.
    val _sql: String = """
        |
        |        SELECT id, kanji, kana, jlpt_level, primary_meaning, frequency
        |        FROM words
        |        WHERE REPLACE(REPLACE(kana, '〜', ''), '～', '') = ?
        |          AND id != ?
        |          AND kanji IS NOT NULL
        |          AND TRIM(kanji) != ''
        |          AND kanji != kana
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kana)
        _argIndex = 2
        _stmt.bindLong(_argIndex, excludeId)
        // Indexes follow the explicit SELECT list: id 0, kanji 1, kana 2, jlpt_level 3,
        // primary_meaning 4, frequency 5; reordering that list breaks the mapping.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfKanji: Int = 1
        val _columnIndexOfKana: Int = 2
        val _columnIndexOfLevel: Int = 3
        val _columnIndexOfMeaning: Int = 4
        val _columnIndexOfFrequency: Int = 5
        val _result: MutableList<HomophoneRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: HomophoneRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          // kanji is read without a NULL test because the WHERE clause already excludes NULL
          // kanji.
          val _tmpKanji: String
          _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpLevel: String
          _tmpLevel = _stmt.getText(_columnIndexOfLevel)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          // frequency is the only nullable column in this row and maps NULL to null.
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          _item = HomophoneRow(_tmpId,_tmpKanji,_tmpKana,_tmpLevel,_tmpMeaning,_tmpFrequency)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns studied words of one level that have been answered at least once, hardest first.
   */
  public override suspend fun getWeakestWords(level: String, limit: Int): List<Word> {
    // The inner JOIN keeps only words with a progress row. A NULL status fails NOT IN, since the
    // comparison yields NULL, so such rows are dropped. Ties on difficulty_score are broken by the
    // lower ease_factor.
    val _sql: String = """
        |
        |        SELECT w.* FROM words w
        |        JOIN guest_word_progress p ON p.word_id = w.id
        |        WHERE w.jlpt_level = ?
        |          AND p.status NOT IN ('new', 'suspected_known', 'mastered', 'expert')
        |          AND (p.correct_count + p.incorrect_count) >= 1
        |        ORDER BY p.difficulty_score DESC, p.ease_factor ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        // limit is the second and last parameter.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: MutableList<Word> = mutableListOf()
        while (_stmt.step()) {
          val _item: Word
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          _item = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit studied words of one level in random order; each call draws a new order,
   * and no word appears twice within one result.
   */
  public override suspend fun getStudiedWordsRandom(level: String, limit: Int): List<Word> {
    // Studied means a progress row whose status is neither 'new' nor 'suspected_known'; as in
    // getWeakestWords, a NULL status drops the row, and words without a progress row never appear
    // because of the inner JOIN.
    val _sql: String = """
        |
        |        SELECT w.* FROM words w
        |        JOIN guest_word_progress p ON p.word_id = w.id
        |        WHERE w.jlpt_level = ? AND p.status NOT IN ('new', 'suspected_known')
        |        ORDER BY RANDOM() LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: MutableList<Word> = mutableListOf()
        while (_stmt.step()) {
          val _item: Word
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          _item = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Random words of one level, leaving out every id in excludeIds; an empty list excludes nothing,
   * since NOT IN () holds for every row.
   */
  public override suspend fun getRandomWordsExcluding(
    level: String,
    excludeIds: List<Long>,
    limit: Int,
  ): List<Word> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM words WHERE jlpt_level = ")
    _stringBuilder.append("?")
    // The IN list placeholders go between the level placeholder and the limit placeholder.
    _stringBuilder.append(" AND id NOT IN (")
    val _inputSize: Int = excludeIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY RANDOM() LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Same layout as getStudyWords: level at 1, excluded ids at 2 to 1 + n, limit at 2 + n;
        // one excluded id puts the limit at 3.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        for (_item: Long in excludeIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Recomputing the limit's position from the list size keeps it correct even when the list
        // is empty, where it becomes 2.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: MutableList<Word> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Word
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          _item_1 = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Random words of one level except excludeId; unlike getRandomWordsExcluding it excludes a
   * single id, so the SQL is fixed.
   */
  public override suspend fun getRandomWords(
    level: String,
    excludeId: Long,
    limit: Int,
  ): List<Word> {
    val _sql: String = "SELECT * FROM words WHERE jlpt_level = ? AND id != ? ORDER BY RANDOM() LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Three fixed positions: level at 1, the excluded id at 2, the limit at 3.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        _stmt.bindLong(_argIndex, excludeId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: MutableList<Word> = mutableListOf()
        while (_stmt.step()) {
          val _item: Word
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          _item = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every word of one level; an unknown level gives 0.
   */
  public override suspend fun getWordCountByLevel(level: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM words WHERE jlpt_level = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        val _result: Int
        // COUNT(*) always yields one row, so the count is read from position 0.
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
   * Counts all words across every level.
   */
  public override suspend fun getTotalWordCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM words"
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
   * Returns words of one level whose part_of_speech contains one of the three verb tags, in
   * sort_order.
   */
  public override suspend fun getVerbsByLevel(level: String, limit: Int): List<Word> {
    // The NOT LIKE '%形動%' test drops a row even when it also contains one of the verb tags, so any
    // value containing that substring is excluded outright. LIKE matching is by substring, so a
    // tag appearing anywhere in the field counts.
    val _sql: String = """
        |
        |        SELECT * FROM words
        |        WHERE jlpt_level = ?
        |        AND (part_of_speech LIKE '%動1%' OR part_of_speech LIKE '%動2%' OR part_of_speech LIKE '%動3%')
        |        AND part_of_speech NOT LIKE '%形動%'
        |        ORDER BY sort_order
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, level)
        _argIndex = 2
        // Position 2 is the limit; the part-of-speech patterns are literals in the SQL, not
        // parameters.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfKanji: Int = getColumnIndexOrThrow(_stmt, "kanji")
        val _columnIndexOfKana: Int = getColumnIndexOrThrow(_stmt, "kana")
        val _columnIndexOfRomaji: Int = getColumnIndexOrThrow(_stmt, "romaji")
        val _columnIndexOfPrimaryMeaning: Int = getColumnIndexOrThrow(_stmt, "primary_meaning")
        val _columnIndexOfPartOfSpeech: Int = getColumnIndexOrThrow(_stmt, "part_of_speech")
        val _columnIndexOfChineseTrap: Int = getColumnIndexOrThrow(_stmt, "chinese_trap")
        val _columnIndexOfMemoryHook: Int = getColumnIndexOrThrow(_stmt, "memory_hook")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
        val _columnIndexOfStrokeData: Int = getColumnIndexOrThrow(_stmt, "stroke_data")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfJlptFrequency: Int = getColumnIndexOrThrow(_stmt, "jlpt_frequency")
        val _result: MutableList<Word> = mutableListOf()
        while (_stmt.step()) {
          val _item: Word
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: String
          _tmpJlptLevel = _stmt.getText(_columnIndexOfJlptLevel)
          val _tmpKanji: String?
          if (_stmt.isNull(_columnIndexOfKanji)) {
            _tmpKanji = null
          } else {
            _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          }
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          val _tmpRomaji: String
          _tmpRomaji = _stmt.getText(_columnIndexOfRomaji)
          val _tmpPrimaryMeaning: String
          _tmpPrimaryMeaning = _stmt.getText(_columnIndexOfPrimaryMeaning)
          val _tmpPartOfSpeech: String
          _tmpPartOfSpeech = _stmt.getText(_columnIndexOfPartOfSpeech)
          val _tmpChineseTrap: String?
          if (_stmt.isNull(_columnIndexOfChineseTrap)) {
            _tmpChineseTrap = null
          } else {
            _tmpChineseTrap = _stmt.getText(_columnIndexOfChineseTrap)
          }
          val _tmpMemoryHook: String?
          if (_stmt.isNull(_columnIndexOfMemoryHook)) {
            _tmpMemoryHook = null
          } else {
            _tmpMemoryHook = _stmt.getText(_columnIndexOfMemoryHook)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpStrokeData: String?
          if (_stmt.isNull(_columnIndexOfStrokeData)) {
            _tmpStrokeData = null
          } else {
            _tmpStrokeData = _stmt.getText(_columnIndexOfStrokeData)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpFrequency: Int?
          if (_stmt.isNull(_columnIndexOfFrequency)) {
            _tmpFrequency = null
          } else {
            _tmpFrequency = _stmt.getLong(_columnIndexOfFrequency).toInt()
          }
          val _tmpJlptFrequency: Int?
          if (_stmt.isNull(_columnIndexOfJlptFrequency)) {
            _tmpJlptFrequency = null
          } else {
            _tmpJlptFrequency = _stmt.getLong(_columnIndexOfJlptFrequency).toInt()
          }
          _item = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For each given kanji present in words, returns one row with the largest jlpt_level stored for
   * it; kanji absent from words are left out of the result.
   */
  public override suspend fun easiestLevels(kanji: List<String>): List<KanjiLevel> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // MAX over a TEXT column compares as text, so among a kanji's levels the one sorting last
    // alphabetically wins; the alias level is what gives the second column its name.
    _stringBuilder.append("SELECT kanji, MAX(jlpt_level) AS level FROM words WHERE kanji IN (")
    val _inputSize: Int = kanji.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // GROUP BY kanji collapses several rows of one kanji into one result row, so a kanji repeated
    // in the input also appears only once.
    _stringBuilder.append(") GROUP BY kanji")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each kanji string is bound as text at positions 1 to n, in list order.
        for (_item: String in kanji) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Indexes follow the SELECT list: kanji at 0, the MAX result at 1.
        val _columnIndexOfKanji: Int = 0
        val _columnIndexOfLevel: Int = 1
        val _result: MutableList<KanjiLevel> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: KanjiLevel
          val _tmpKanji: String
          _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          val _tmpLevel: String
          // The level is read as non-null; every group comes from at least one row, so MAX has a
          // value unless all of that kanji's levels are NULL.
          _tmpLevel = _stmt.getText(_columnIndexOfLevel)
          _item_1 = KanjiLevel(_tmpKanji,_tmpLevel)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a kanji and kana pair for every word with a non-empty kanji, in no fixed order; a
   * kanji shared by several words gives one pair per word.
   */
  public override suspend fun kanjiReadingPairs(): List<KanjiReadingPair> {
    // Empty strings are excluded here, but whitespace-only kanji are not, unlike the TRIM test in
    // homophoneCandidates.
    val _sql: String = "SELECT kanji, kana FROM words WHERE kanji IS NOT NULL AND kanji <> ''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKanji: Int = 0
        val _columnIndexOfKana: Int = 1
        val _result: MutableList<KanjiReadingPair> = mutableListOf()
        while (_stmt.step()) {
          val _item: KanjiReadingPair
          val _tmpKanji: String
          _tmpKanji = _stmt.getText(_columnIndexOfKanji)
          val _tmpKana: String
          _tmpKana = _stmt.getText(_columnIndexOfKana)
          _item = KanjiReadingPair(_tmpKanji,_tmpKana)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Restores a soft-deleted item by clearing deleted_at and setting added_at and updated_at to
   * now; a live item, or no item at all, is left unchanged. Nothing reports whether a row was
   * updated.
   */
  public override suspend fun reviveWordListItem(
    listId: Long,
    wordId: Long,
    now: String,
  ) {
    // The deleted_at IS NOT NULL test keeps a live item's original added_at from being
    // overwritten.
    val _sql: String = "UPDATE word_list_items SET deleted_at = NULL, added_at = ?, updated_at = ? WHERE list_id = ? AND word_id = ? AND deleted_at IS NOT NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now is bound twice, at positions 1 and 2, so added_at and updated_at get the same value.
        _stmt.bindText(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, listId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, wordId)
        // A single step runs the UPDATE; it returns no rows, so the result of step is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the item row outright rather than setting deleted_at, so reviveWordListItem cannot
   * restore it afterwards; if a list held the same word in several rows, every one of them is
   * deleted.
   */
  public override suspend fun removeWordListItem(listId: Long, wordId: Long) {
    val _sql: String = "DELETE FROM word_list_items WHERE list_id = ? AND word_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, listId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId)
        // One step runs the DELETE; a missing item deletes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs SQL supplied by the caller and maps each row into a Word by column name; the query must
   * return at least jlpt_level, kana, romaji, primary_meaning and part_of_speech, or the first row
   * read fails.
   */
  public override suspend fun searchWordsRaw(query: RoomRawQuery): List<Word> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The caller's binding function fills the placeholders; this method does not know how many
        // there are or their types.
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<Word> = mutableListOf()
        while (_stmt.step()) {
          val _item: Word
          // Unlike the other list queries, column indexes are looked up again for each row inside
          // the converter, since the projection is known only at run time.
          _item = __entityStatementConverter_comPelrefenJapaneseDataDbEntityWord(_stmt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps the current row into a Word while tolerating missing columns: a missing id or sort_order
   * becomes 0, a missing nullable column becomes null, and a missing non-null text column throws
   * IllegalStateException naming the column.
   */
  private fun __entityStatementConverter_comPelrefenJapaneseDataDbEntityWord(statement: SQLiteStatement): Word {
    val _entity: Word
    // getColumnIndex returns -1 for a column absent from the result instead of throwing, which is
    // what lets the branches below choose a default.
    val _columnIndexOfId: Int = getColumnIndex(statement, "id")
    val _columnIndexOfJlptLevel: Int = getColumnIndex(statement, "jlpt_level")
    val _columnIndexOfKanji: Int = getColumnIndex(statement, "kanji")
    val _columnIndexOfKana: Int = getColumnIndex(statement, "kana")
    val _columnIndexOfRomaji: Int = getColumnIndex(statement, "romaji")
    val _columnIndexOfPrimaryMeaning: Int = getColumnIndex(statement, "primary_meaning")
    val _columnIndexOfPartOfSpeech: Int = getColumnIndex(statement, "part_of_speech")
    val _columnIndexOfChineseTrap: Int = getColumnIndex(statement, "chinese_trap")
    val _columnIndexOfMemoryHook: Int = getColumnIndex(statement, "memory_hook")
    val _columnIndexOfAudioUrl: Int = getColumnIndex(statement, "audio_url")
    val _columnIndexOfStrokeData: Int = getColumnIndex(statement, "stroke_data")
    val _columnIndexOfSortOrder: Int = getColumnIndex(statement, "sort_order")
    val _columnIndexOfFrequency: Int = getColumnIndex(statement, "frequency")
    val _columnIndexOfJlptFrequency: Int = getColumnIndex(statement, "jlpt_frequency")
    val _tmpId: Long
    // With no id column the Word gets id 0, which insert adapters elsewhere treat as a new row.
    if (_columnIndexOfId == -1) {
      _tmpId = 0
    } else {
      _tmpId = statement.getLong(_columnIndexOfId)
    }
    val _tmpJlptLevel: String
    // error throws IllegalStateException, so a query without jlpt_level fails on its first row
    // rather than producing an empty string.
    if (_columnIndexOfJlptLevel == -1) {
      error("Missing column 'jlpt_level' for a NON-NULL value, column not found in result.")
    } else {
      _tmpJlptLevel = statement.getText(_columnIndexOfJlptLevel)
    }
    val _tmpKanji: String?
    if (_columnIndexOfKanji == -1) {
      _tmpKanji = null
    } else {
      if (statement.isNull(_columnIndexOfKanji)) {
        _tmpKanji = null
      } else {
        _tmpKanji = statement.getText(_columnIndexOfKanji)
      }
    }
    val _tmpKana: String
    // kana, romaji, primary_meaning and part_of_speech below follow the same rule as jlpt_level:
    // absent means an exception.
    if (_columnIndexOfKana == -1) {
      error("Missing column 'kana' for a NON-NULL value, column not found in result.")
    } else {
      _tmpKana = statement.getText(_columnIndexOfKana)
    }
    val _tmpRomaji: String
    if (_columnIndexOfRomaji == -1) {
      error("Missing column 'romaji' for a NON-NULL value, column not found in result.")
    } else {
      _tmpRomaji = statement.getText(_columnIndexOfRomaji)
    }
    val _tmpPrimaryMeaning: String
    if (_columnIndexOfPrimaryMeaning == -1) {
      error("Missing column 'primary_meaning' for a NON-NULL value, column not found in result.")
    } else {
      _tmpPrimaryMeaning = statement.getText(_columnIndexOfPrimaryMeaning)
    }
    val _tmpPartOfSpeech: String
    if (_columnIndexOfPartOfSpeech == -1) {
      error("Missing column 'part_of_speech' for a NON-NULL value, column not found in result.")
    } else {
      _tmpPartOfSpeech = statement.getText(_columnIndexOfPartOfSpeech)
    }
    val _tmpChineseTrap: String?
    if (_columnIndexOfChineseTrap == -1) {
      _tmpChineseTrap = null
    } else {
      if (statement.isNull(_columnIndexOfChineseTrap)) {
        _tmpChineseTrap = null
      } else {
        _tmpChineseTrap = statement.getText(_columnIndexOfChineseTrap)
      }
    }
    val _tmpMemoryHook: String?
    if (_columnIndexOfMemoryHook == -1) {
      _tmpMemoryHook = null
    } else {
      if (statement.isNull(_columnIndexOfMemoryHook)) {
        _tmpMemoryHook = null
      } else {
        _tmpMemoryHook = statement.getText(_columnIndexOfMemoryHook)
      }
    }
    val _tmpAudioUrl: String?
    if (_columnIndexOfAudioUrl == -1) {
      _tmpAudioUrl = null
    } else {
      if (statement.isNull(_columnIndexOfAudioUrl)) {
        _tmpAudioUrl = null
      } else {
        _tmpAudioUrl = statement.getText(_columnIndexOfAudioUrl)
      }
    }
    val _tmpStrokeData: String?
    if (_columnIndexOfStrokeData == -1) {
      _tmpStrokeData = null
    } else {
      if (statement.isNull(_columnIndexOfStrokeData)) {
        _tmpStrokeData = null
      } else {
        _tmpStrokeData = statement.getText(_columnIndexOfStrokeData)
      }
    }
    val _tmpSortOrder: Int
    // A projection without sort_order yields 0, not an error, because the field is a non-null Int
    // with a default chosen here.
    if (_columnIndexOfSortOrder == -1) {
      _tmpSortOrder = 0
    } else {
      _tmpSortOrder = statement.getLong(_columnIndexOfSortOrder).toInt()
    }
    val _tmpFrequency: Int?
    if (_columnIndexOfFrequency == -1) {
      _tmpFrequency = null
    } else {
      if (statement.isNull(_columnIndexOfFrequency)) {
        _tmpFrequency = null
      } else {
        _tmpFrequency = statement.getLong(_columnIndexOfFrequency).toInt()
      }
    }
    val _tmpJlptFrequency: Int?
    if (_columnIndexOfJlptFrequency == -1) {
      _tmpJlptFrequency = null
    } else {
      if (statement.isNull(_columnIndexOfJlptFrequency)) {
        _tmpJlptFrequency = null
      } else {
        _tmpJlptFrequency = statement.getLong(_columnIndexOfJlptFrequency).toInt()
      }
    }
    // Built with the same argument order as every other Word mapping in this class.
    _entity = Word(_tmpId,_tmpJlptLevel,_tmpKanji,_tmpKana,_tmpRomaji,_tmpPrimaryMeaning,_tmpPartOfSpeech,_tmpChineseTrap,_tmpMemoryHook,_tmpAudioUrl,_tmpStrokeData,_tmpSortOrder,_tmpFrequency,_tmpJlptFrequency)
    return _entity
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a Long, Int, Double, Boolean or
     * String, so no type converter class has to be supplied.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
