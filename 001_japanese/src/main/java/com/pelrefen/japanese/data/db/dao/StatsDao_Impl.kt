/*
 * Reads and writes two guest statistics tables: guest_daily_stats, whose rows are keyed by a date
 * string, and guest_study_sessions, which holds one row per recorded session. Every method runs
 * its SQL through performSuspending on the shared __db. Queries pass read-only and no transaction,
 * and the two inserts pass writable and in a transaction. Writes go through two insert adapters
 * that bind entity fields to placeholders in column order. Reads prepare a statement, bind
 * arguments, look up column indexes by name, step rows into GuestDailyStats or GuestStudySession
 * objects, and always close the statement in finally.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrefen.japanese.data.db.entity.GuestDailyStats
import com.pelrefen.japanese.data.db.entity.GuestStudySession
import kotlin.reflect.KClass

/**
 * Implements StatsDao on top of a RoomDatabase and keeps no state beyond the database handle and
 * the two insert adapters.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ReplaceJavaStaticMethodWithKotlinAnalog")
public class StatsDao_Impl(
  __db: RoomDatabase,
) : StatsDao {
  /**
   * Database handle shared by every method. Each call borrows a connection from it through
   * performSuspending rather than keeping one in a field.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Adapter behind upsertDailyStats. With INSERT OR REPLACE, a row that clashes with an existing
   * row on a primary or unique key makes SQLite delete the old row and insert this one, instead of
   * failing.
   */
  private val insertAdapterOfGuestDailyStats: EntityInsertAdapter<GuestDailyStats> = object :
      EntityInsertAdapter<GuestDailyStats>() {
    // nullif(?, 0) turns an id of 0 into NULL, so an entity whose id is 0 gets a key assigned by
    // SQLite instead of being stored as id 0. Any non-zero id is written as given and can replace
    // the row that holds it.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `guest_daily_stats` (`id`,`date`,`checked_in`,`words_learned`,`words_reviewed`,`study_minutes`,`study_seconds`,`grammar_learned`,`grammar_reviewed`,`conjugation_reps`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    // Placeholder numbers follow the column list in createQuery one to one, so adding or
    // reordering a column means changing both together.
    protected override fun bind(statement: SQLiteStatement, entity: GuestDailyStats) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.date)
      // The Boolean is stored as an integer, 1 for true and 0 for false. The readers below turn
      // any non-zero value back into true.
      val _tmp: Int = if (entity.checkedIn) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      // Int counters are widened to Long for binding, which loses nothing.
      statement.bindLong(4, entity.wordsLearned.toLong())
      statement.bindLong(5, entity.wordsReviewed.toLong())
      statement.bindLong(6, entity.studyMinutes.toLong())
      statement.bindLong(7, entity.studySeconds.toLong())
      statement.bindLong(8, entity.grammarLearned.toLong())
      statement.bindLong(9, entity.grammarReviewed.toLong())
      statement.bindLong(10, entity.conjugationReps.toLong())
    }
  }

  /**
   * Adapter behind insertSession. INSERT OR ABORT makes a key clash throw and undo just this
   * statement, so an existing session row is never overwritten.
   */
  private val insertAdapterOfGuestStudySession: EntityInsertAdapter<GuestStudySession> = object :
      EntityInsertAdapter<GuestStudySession>() {
    // As with daily stats, an id of 0 is bound through nullif so that SQLite assigns the key.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `guest_study_sessions` (`id`,`session_id`,`mode`,`jlpt_level`,`words_studied`,`correct_count`,`incorrect_count`,`duration_seconds`,`started_at`,`ended_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GuestStudySession) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.sessionId)
      statement.bindText(3, entity.mode)
      // jlpt_level is the only field here bound with a null check; it gets bindNull when absent.
      // started_at and ended_at are always bound as text.
      val _tmpJlptLevel: String? = entity.jlptLevel
      if (_tmpJlptLevel == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpJlptLevel)
      }
      statement.bindLong(5, entity.wordsStudied.toLong())
      statement.bindLong(6, entity.correctCount.toLong())
      statement.bindLong(7, entity.incorrectCount.toLong())
      statement.bindLong(8, entity.durationSeconds.toLong())
      statement.bindText(9, entity.startedAt)
      statement.bindText(10, entity.endedAt)
    }
  }

  /**
   * Runs as a write inside a transaction and returns the rowid of the row just written. When OR
   * REPLACE removed a clashing row, the returned id belongs to the new row, which differs from the
   * old one whenever the caller passed id 0.
   */
  public override suspend fun upsertDailyStats(stats: GuestDailyStats): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = insertAdapterOfGuestDailyStats.insertAndReturnId(_connection, stats)
    _result
  }

  /**
   * Runs as a write inside a transaction and returns nothing. A key clash reaches the caller as an
   * exception from the OR ABORT insert.
   */
  public override suspend fun insertSession(session: GuestStudySession): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfGuestStudySession.insert(_connection, session)
  }

  public override suspend fun earliestStatsDate(): String? {
    // MIN over an empty table still yields one row, whose value is NULL, and the isNull check
    // below maps it to null. MIN compares text, so it gives the earliest date only if the stored
    // dates sort correctly as strings.
    val _sql: String = "SELECT MIN(date) FROM guest_daily_stats"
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
          // Getting no row at all is treated the same as a NULL minimum.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when stepping or reading throws.
        // Every query below repeats this pattern.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up the row whose date text equals the argument exactly. If several rows match, only the
   * first one stepped is returned; no match gives null.
   */
  public override suspend fun getDailyStats(date: String): GuestDailyStats? {
    val _sql: String = "SELECT * FROM guest_daily_stats WHERE date = ?"
    // Queries pass read-only true and in-transaction false to performSuspending, so they run
    // without opening a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        // Column positions are looked up by name once before stepping, so the column order of
        // SELECT * does not matter. A missing column makes getColumnIndexOrThrow throw before any
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCheckedIn: Int = getColumnIndexOrThrow(_stmt, "checked_in")
        val _columnIndexOfWordsLearned: Int = getColumnIndexOrThrow(_stmt, "words_learned")
        val _columnIndexOfWordsReviewed: Int = getColumnIndexOrThrow(_stmt, "words_reviewed")
        val _columnIndexOfStudyMinutes: Int = getColumnIndexOrThrow(_stmt, "study_minutes")
        val _columnIndexOfStudySeconds: Int = getColumnIndexOrThrow(_stmt, "study_seconds")
        val _columnIndexOfGrammarLearned: Int = getColumnIndexOrThrow(_stmt, "grammar_learned")
        val _columnIndexOfGrammarReviewed: Int = getColumnIndexOrThrow(_stmt, "grammar_reviewed")
        val _columnIndexOfConjugationReps: Int = getColumnIndexOrThrow(_stmt, "conjugation_reps")
        val _result: GuestDailyStats?
        if (_stmt.step()) {
          // Each integer column is read as a Long and narrowed with toInt, which keeps only the
          // low 32 bits. checked_in becomes true for any non-zero value, for example a stored 1 or
          // 2.
          _result = GuestDailyStats(
            id = _stmt.getLong(_columnIndexOfId),
            date = _stmt.getText(_columnIndexOfDate),
            checkedIn = _stmt.getLong(_columnIndexOfCheckedIn).toInt() != 0,
            wordsLearned = _stmt.getLong(_columnIndexOfWordsLearned).toInt(),
            wordsReviewed = _stmt.getLong(_columnIndexOfWordsReviewed).toInt(),
            studyMinutes = _stmt.getLong(_columnIndexOfStudyMinutes).toInt(),
            studySeconds = _stmt.getLong(_columnIndexOfStudySeconds).toInt(),
            grammarLearned = _stmt.getLong(_columnIndexOfGrammarLearned).toInt(),
            grammarReviewed = _stmt.getLong(_columnIndexOfGrammarReviewed).toInt(),
            conjugationReps = _stmt.getLong(_columnIndexOfConjugationReps).toInt(),
          )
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
   * Returns checked-in rows whose date matches a LIKE pattern, in ascending text order. The
   * argument is bound exactly as given, so the caller must supply any wildcard: abc matches only a
   * date equal to abc (ignoring ASCII case), while abc% matches every date that starts with abc.
   */
  public override suspend fun getCheckedInDates(prefix: String): List<GuestDailyStats> {
    // checked_in = 1 matches only rows that store exactly 1, while the reader maps any non-zero
    // value to true. The adapter writes only 0 or 1, so the two agree for rows written through it.
    val _sql: String = "SELECT * FROM guest_daily_stats WHERE date LIKE ? AND checked_in = 1 ORDER BY date"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCheckedIn: Int = getColumnIndexOrThrow(_stmt, "checked_in")
        val _columnIndexOfWordsLearned: Int = getColumnIndexOrThrow(_stmt, "words_learned")
        val _columnIndexOfWordsReviewed: Int = getColumnIndexOrThrow(_stmt, "words_reviewed")
        val _columnIndexOfStudyMinutes: Int = getColumnIndexOrThrow(_stmt, "study_minutes")
        val _columnIndexOfStudySeconds: Int = getColumnIndexOrThrow(_stmt, "study_seconds")
        val _columnIndexOfGrammarLearned: Int = getColumnIndexOrThrow(_stmt, "grammar_learned")
        val _columnIndexOfGrammarReviewed: Int = getColumnIndexOrThrow(_stmt, "grammar_reviewed")
        val _columnIndexOfConjugationReps: Int = getColumnIndexOrThrow(_stmt, "conjugation_reps")
        // An empty result comes back as an empty list, never null.
        val _result: MutableList<GuestDailyStats> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestDailyStats
          _item = GuestDailyStats(
            id = _stmt.getLong(_columnIndexOfId),
            date = _stmt.getText(_columnIndexOfDate),
            checkedIn = _stmt.getLong(_columnIndexOfCheckedIn).toInt() != 0,
            wordsLearned = _stmt.getLong(_columnIndexOfWordsLearned).toInt(),
            wordsReviewed = _stmt.getLong(_columnIndexOfWordsReviewed).toInt(),
            studyMinutes = _stmt.getLong(_columnIndexOfStudyMinutes).toInt(),
            studySeconds = _stmt.getLong(_columnIndexOfStudySeconds).toInt(),
            grammarLearned = _stmt.getLong(_columnIndexOfGrammarLearned).toInt(),
            grammarReviewed = _stmt.getLong(_columnIndexOfGrammarReviewed).toInt(),
            conjugationReps = _stmt.getLong(_columnIndexOfConjugationReps).toInt(),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every checked-in row with the newest date text first, the opposite order to
   * getCheckedInDates.
   */
  public override suspend fun getAllCheckedInDates(): List<GuestDailyStats> {
    val _sql: String = "SELECT * FROM guest_daily_stats WHERE checked_in = 1 ORDER BY date DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCheckedIn: Int = getColumnIndexOrThrow(_stmt, "checked_in")
        val _columnIndexOfWordsLearned: Int = getColumnIndexOrThrow(_stmt, "words_learned")
        val _columnIndexOfWordsReviewed: Int = getColumnIndexOrThrow(_stmt, "words_reviewed")
        val _columnIndexOfStudyMinutes: Int = getColumnIndexOrThrow(_stmt, "study_minutes")
        val _columnIndexOfStudySeconds: Int = getColumnIndexOrThrow(_stmt, "study_seconds")
        val _columnIndexOfGrammarLearned: Int = getColumnIndexOrThrow(_stmt, "grammar_learned")
        val _columnIndexOfGrammarReviewed: Int = getColumnIndexOrThrow(_stmt, "grammar_reviewed")
        val _columnIndexOfConjugationReps: Int = getColumnIndexOrThrow(_stmt, "conjugation_reps")
        val _result: MutableList<GuestDailyStats> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestDailyStats
          _item = GuestDailyStats(
            id = _stmt.getLong(_columnIndexOfId),
            date = _stmt.getText(_columnIndexOfDate),
            checkedIn = _stmt.getLong(_columnIndexOfCheckedIn).toInt() != 0,
            wordsLearned = _stmt.getLong(_columnIndexOfWordsLearned).toInt(),
            wordsReviewed = _stmt.getLong(_columnIndexOfWordsReviewed).toInt(),
            studyMinutes = _stmt.getLong(_columnIndexOfStudyMinutes).toInt(),
            studySeconds = _stmt.getLong(_columnIndexOfStudySeconds).toInt(),
            grammarLearned = _stmt.getLong(_columnIndexOfGrammarLearned).toInt(),
            grammarReviewed = _stmt.getLong(_columnIndexOfGrammarReviewed).toInt(),
            conjugationReps = _stmt.getLong(_columnIndexOfConjugationReps).toInt(),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds a one-string summary of the check-ins: their count, a bar, then the largest date, or a
   * dash when there are none. For example, no check-ins give 0|- and three check-ins whose latest
   * date is D give 3|D. The string therefore changes when a check-in is added or removed or a
   * later date is checked in.
   */
  public override suspend fun checkinFingerprint(): String {
    val _sql: String = "SELECT COUNT(*) || '|' || COALESCE(MAX(date), '-') FROM guest_daily_stats WHERE checked_in = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: String
        // An aggregate with no GROUP BY always yields exactly one row, so this branch is the one
        // taken. COUNT is never NULL, so the concatenated string is never NULL either.
        if (_stmt.step()) {
          _result = _stmt.getText(0)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'kotlin.String'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts a day as studied when it is checked in or when any of the five activity counters is
   * positive; COALESCE treats a NULL counter as 0. Study minutes and seconds are left out of the
   * sum, so a row with only time recorded and checked_in 0 is not counted. Example: checked_in 0,
   * grammar_reviewed 2 and everything else 0 sums to 2, so the row counts.
   */
  public override suspend fun getTotalStudyDays(): Int {
    val _sql: String = "SELECT COUNT(*) FROM guest_daily_stats WHERE (checked_in = 1 OR (COALESCE(words_learned,0) + COALESCE(words_reviewed,0) + COALESCE(grammar_learned,0) + COALESCE(grammar_reviewed,0) + COALESCE(conjugation_reps,0)) > 0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          // COUNT always returns a row, so the 0 fallback only covers a missing row.
          _result = _stmt.getLong(0).toInt()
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
   * Sums study_minutes over all rows. COALESCE turns the NULL that SUM gives on an empty table
   * into 0. The Long result is narrowed with toInt, so a total above Int.MAX_VALUE would wrap.
   */
  public override suspend fun getTotalStudyMinutes(): Int {
    val _sql: String = "SELECT COALESCE(SUM(study_minutes), 0) FROM guest_daily_stats"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Works like getTotalStudyMinutes but over study_seconds. The two columns are summed separately
   * and never combined here.
   */
  public override suspend fun getTotalStudySeconds(): Int {
    val _sql: String = "SELECT COALESCE(SUM(study_seconds), 0) FROM guest_daily_stats"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Returns all rows, checked in or not, whose date matches the LIKE pattern, ordered by date
   * text. As with getCheckedInDates, the caller supplies the wildcard.
   */
  public override suspend fun getStatsByMonth(prefix: String): List<GuestDailyStats> {
    val _sql: String = "SELECT * FROM guest_daily_stats WHERE date LIKE ? ORDER BY date"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCheckedIn: Int = getColumnIndexOrThrow(_stmt, "checked_in")
        val _columnIndexOfWordsLearned: Int = getColumnIndexOrThrow(_stmt, "words_learned")
        val _columnIndexOfWordsReviewed: Int = getColumnIndexOrThrow(_stmt, "words_reviewed")
        val _columnIndexOfStudyMinutes: Int = getColumnIndexOrThrow(_stmt, "study_minutes")
        val _columnIndexOfStudySeconds: Int = getColumnIndexOrThrow(_stmt, "study_seconds")
        val _columnIndexOfGrammarLearned: Int = getColumnIndexOrThrow(_stmt, "grammar_learned")
        val _columnIndexOfGrammarReviewed: Int = getColumnIndexOrThrow(_stmt, "grammar_reviewed")
        val _columnIndexOfConjugationReps: Int = getColumnIndexOrThrow(_stmt, "conjugation_reps")
        val _result: MutableList<GuestDailyStats> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestDailyStats
          _item = GuestDailyStats(
            id = _stmt.getLong(_columnIndexOfId),
            date = _stmt.getText(_columnIndexOfDate),
            checkedIn = _stmt.getLong(_columnIndexOfCheckedIn).toInt() != 0,
            wordsLearned = _stmt.getLong(_columnIndexOfWordsLearned).toInt(),
            wordsReviewed = _stmt.getLong(_columnIndexOfWordsReviewed).toInt(),
            studyMinutes = _stmt.getLong(_columnIndexOfStudyMinutes).toInt(),
            studySeconds = _stmt.getLong(_columnIndexOfStudySeconds).toInt(),
            grammarLearned = _stmt.getLong(_columnIndexOfGrammarLearned).toInt(),
            grammarReviewed = _stmt.getLong(_columnIndexOfGrammarReviewed).toInt(),
            conjugationReps = _stmt.getLong(_columnIndexOfConjugationReps).toInt(),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows with startDate <= date <= endDate by text comparison, with both ends included, in
   * ascending order. If startDate sorts after endDate, no row matches and the list is empty.
   */
  public override suspend fun getStatsBetween(startDate: String, endDate: String):
      List<GuestDailyStats> {
    val _sql: String = "SELECT * FROM guest_daily_stats WHERE date BETWEEN ? AND ? ORDER BY date"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, startDate)
        _argIndex = 2
        _stmt.bindText(_argIndex, endDate)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCheckedIn: Int = getColumnIndexOrThrow(_stmt, "checked_in")
        val _columnIndexOfWordsLearned: Int = getColumnIndexOrThrow(_stmt, "words_learned")
        val _columnIndexOfWordsReviewed: Int = getColumnIndexOrThrow(_stmt, "words_reviewed")
        val _columnIndexOfStudyMinutes: Int = getColumnIndexOrThrow(_stmt, "study_minutes")
        val _columnIndexOfStudySeconds: Int = getColumnIndexOrThrow(_stmt, "study_seconds")
        val _columnIndexOfGrammarLearned: Int = getColumnIndexOrThrow(_stmt, "grammar_learned")
        val _columnIndexOfGrammarReviewed: Int = getColumnIndexOrThrow(_stmt, "grammar_reviewed")
        val _columnIndexOfConjugationReps: Int = getColumnIndexOrThrow(_stmt, "conjugation_reps")
        val _result: MutableList<GuestDailyStats> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestDailyStats
          _item = GuestDailyStats(
            id = _stmt.getLong(_columnIndexOfId),
            date = _stmt.getText(_columnIndexOfDate),
            checkedIn = _stmt.getLong(_columnIndexOfCheckedIn).toInt() != 0,
            wordsLearned = _stmt.getLong(_columnIndexOfWordsLearned).toInt(),
            wordsReviewed = _stmt.getLong(_columnIndexOfWordsReviewed).toInt(),
            studyMinutes = _stmt.getLong(_columnIndexOfStudyMinutes).toInt(),
            studySeconds = _stmt.getLong(_columnIndexOfStudySeconds).toInt(),
            grammarLearned = _stmt.getLong(_columnIndexOfGrammarLearned).toInt(),
            grammarReviewed = _stmt.getLong(_columnIndexOfGrammarReviewed).toInt(),
            conjugationReps = _stmt.getLong(_columnIndexOfConjugationReps).toInt(),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every daily row with no filter, newest date text first.
   */
  public override suspend fun getAllDailyStats(): List<GuestDailyStats> {
    val _sql: String = "SELECT * FROM guest_daily_stats ORDER BY date DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCheckedIn: Int = getColumnIndexOrThrow(_stmt, "checked_in")
        val _columnIndexOfWordsLearned: Int = getColumnIndexOrThrow(_stmt, "words_learned")
        val _columnIndexOfWordsReviewed: Int = getColumnIndexOrThrow(_stmt, "words_reviewed")
        val _columnIndexOfStudyMinutes: Int = getColumnIndexOrThrow(_stmt, "study_minutes")
        val _columnIndexOfStudySeconds: Int = getColumnIndexOrThrow(_stmt, "study_seconds")
        val _columnIndexOfGrammarLearned: Int = getColumnIndexOrThrow(_stmt, "grammar_learned")
        val _columnIndexOfGrammarReviewed: Int = getColumnIndexOrThrow(_stmt, "grammar_reviewed")
        val _columnIndexOfConjugationReps: Int = getColumnIndexOrThrow(_stmt, "conjugation_reps")
        val _result: MutableList<GuestDailyStats> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestDailyStats
          _item = GuestDailyStats(
            id = _stmt.getLong(_columnIndexOfId),
            date = _stmt.getText(_columnIndexOfDate),
            checkedIn = _stmt.getLong(_columnIndexOfCheckedIn).toInt() != 0,
            wordsLearned = _stmt.getLong(_columnIndexOfWordsLearned).toInt(),
            wordsReviewed = _stmt.getLong(_columnIndexOfWordsReviewed).toInt(),
            studyMinutes = _stmt.getLong(_columnIndexOfStudyMinutes).toInt(),
            studySeconds = _stmt.getLong(_columnIndexOfStudySeconds).toInt(),
            grammarLearned = _stmt.getLong(_columnIndexOfGrammarLearned).toInt(),
            grammarReviewed = _stmt.getLong(_columnIndexOfGrammarReviewed).toInt(),
            conjugationReps = _stmt.getLong(_columnIndexOfConjugationReps).toInt(),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches sessions by the calendar day of started_at. SQLite's date() turns a time string into
   * YYYY-MM-DD, so the date argument must be in that form. A started_at that date() cannot parse
   * yields NULL and never matches. One that carries a time-zone offset is converted to UTC first,
   * which can move it to the neighbouring day.
   */
  public override suspend fun getSessionsByDate(date: String): List<GuestStudySession> {
    val _sql: String = "SELECT * FROM guest_study_sessions WHERE date(started_at) = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfWordsStudied: Int = getColumnIndexOrThrow(_stmt, "words_studied")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correct_count")
        val _columnIndexOfIncorrectCount: Int = getColumnIndexOrThrow(_stmt, "incorrect_count")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "duration_seconds")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _result: MutableList<GuestStudySession> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestStudySession
          // jlpt_level is checked for NULL before it is read, so a missing level stays null. The
          // other columns are read with no null check.
          _item = GuestStudySession(
            id = _stmt.getLong(_columnIndexOfId),
            sessionId = _stmt.getText(_columnIndexOfSessionId),
            mode = _stmt.getText(_columnIndexOfMode),
            jlptLevel = if (_stmt.isNull(_columnIndexOfJlptLevel)) null else _stmt.getText(_columnIndexOfJlptLevel),
            wordsStudied = _stmt.getLong(_columnIndexOfWordsStudied).toInt(),
            correctCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt(),
            incorrectCount = _stmt.getLong(_columnIndexOfIncorrectCount).toInt(),
            durationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt(),
            startedAt = _stmt.getText(_columnIndexOfStartedAt),
            endedAt = _stmt.getText(_columnIndexOfEndedAt),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most limit sessions, with the latest started_at text first. SQLite treats a
   * negative LIMIT as no limit, so -1 returns every session, and 0 returns an empty list.
   */
  public override suspend fun getRecentSessions(limit: Int): List<GuestStudySession> {
    val _sql: String = "SELECT * FROM guest_study_sessions ORDER BY started_at DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit is bound as an integer rather than as text, so LIMIT receives a number.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfWordsStudied: Int = getColumnIndexOrThrow(_stmt, "words_studied")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correct_count")
        val _columnIndexOfIncorrectCount: Int = getColumnIndexOrThrow(_stmt, "incorrect_count")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "duration_seconds")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _result: MutableList<GuestStudySession> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuestStudySession
          _item = GuestStudySession(
            id = _stmt.getLong(_columnIndexOfId),
            sessionId = _stmt.getText(_columnIndexOfSessionId),
            mode = _stmt.getText(_columnIndexOfMode),
            jlptLevel = if (_stmt.isNull(_columnIndexOfJlptLevel)) null else _stmt.getText(_columnIndexOfJlptLevel),
            wordsStudied = _stmt.getLong(_columnIndexOfWordsStudied).toInt(),
            correctCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt(),
            incorrectCount = _stmt.getLong(_columnIndexOfIncorrectCount).toInt(),
            durationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt(),
            startedAt = _stmt.getText(_columnIndexOfStartedAt),
            endedAt = _stmt.getText(_columnIndexOfEndedAt),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts sessions whose ended_at is at or after since, compared as text, and skips sessions with
   * no answers at all. A session with correct_count 0 and incorrect_count 0 is left out, while one
   * with 0 and 1 is counted.
   */
  public override suspend fun countSessionsSince(since: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM guest_study_sessions WHERE ended_at >= ? AND correct_count + incorrect_count > 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, since)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Reports no type converters. The only non-primitive mapping, Boolean to integer, is done inline
   * in the adapters and readers.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
