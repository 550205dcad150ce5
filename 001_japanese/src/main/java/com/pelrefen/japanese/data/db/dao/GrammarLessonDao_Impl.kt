/*
 * Answers every grammar-lesson read the app needs by running fixed SQLite queries over grammar
 * points, lessons, clusters, distinctions, concept questions, minimal pairs, example sentences and
 * the guest progress table, and mapping each row into a small row type or entity. Every method
 * takes the same path: it builds the SQL and gets a connection from performSuspending. It then
 * prepares a statement, binds arguments by 1-based position, steps through the rows and closes the
 * statement in a finally block. The only shared state is the RoomDatabase given to the
 * constructor, and no method depends on another having run first. Throughout, a point counts as
 * learned when it has a progress row whose status is something other than 'new'.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrefen.japanese.data.db.entity.GrammarClusterEntity
import com.pelrefen.japanese.data.db.entity.GrammarConceptQuestionEntity
import com.pelrefen.japanese.data.db.entity.GrammarDistinctionEntity
import com.pelrefen.japanese.data.db.entity.GrammarMinimalPairEntity
import kotlin.reflect.KClass

/**
 * Implements GrammarLessonDao on the RoomDatabase held in __db. It keeps no other fields, so each
 * call stands alone with its own prepared statement.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
@StabilityInferred(parameters = 0)
public class GrammarLessonDao_Impl(
  private val __db: RoomDatabase,
) : GrammarLessonDao {
  /**
   * Lists points still to be learned: those with no progress row at all, or whose status is
   * exactly 'new'. A null level means every level; otherwise only rows with that jlpt_level are
   * kept. Rows come highest jlpt_level first, and within a level by lesson_order. A point with no
   * lesson row falls back to its own sort_order and comes back with a null clusterId, because the
   * LEFT JOIN on grammar_lessons fills its columns with NULL.
   */
  public override suspend fun newCandidates(level: Int?): List<NewGrammarCandidate> {
    // The filter is written as '? IS NULL OR g.jlpt_level = ?' so one nullable argument can switch
    // it off. SQLite treats each ? as a separate slot, which is why level is bound twice below.
    val _sql: String = """
        |
        |        SELECT g.id AS id, l.cluster_id AS clusterId FROM grammar_points g
        |        LEFT JOIN guest_grammar_progress p ON p.grammar_id = g.id
        |        LEFT JOIN grammar_lessons l ON l.grammar_id = g.id
        |        WHERE (p.grammar_id IS NULL OR p.status = 'new') AND (? IS NULL OR g.jlpt_level = ?)
        |        ORDER BY g.jlpt_level DESC, COALESCE(l.lesson_order, g.sort_order)
        |        
        """.trimMargin()
    // performSuspending runs the block on a read-only connection (second argument) without opening
    // a transaction (third argument), and suspends the caller until the rows are read.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Slots 1 and 2 both receive level. When slot 1 is NULL the whole filter is true, so the
        // NULL in slot 2 never matters.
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
        // Columns are read by fixed position because the SELECT lists exactly id then clusterId.
        // Changing the SELECT order means changing these indexes too.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfClusterId: Int = 1
        val _result: MutableList<NewGrammarCandidate> = mutableListOf()
        while (_stmt.step()) {
          val _item: NewGrammarCandidate
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClusterId: Long?
          if (_stmt.isNull(_columnIndexOfClusterId)) {
            _tmpClusterId = null
          } else {
            _tmpClusterId = _stmt.getLong(_columnIndexOfClusterId)
          }
          _item = NewGrammarCandidate(_tmpId,_tmpClusterId)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a read throws partway through the
        // rows. Every method below repeats this pattern.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same unlearned filter as newCandidates, but drops every point below startLevel and
   * walks the levels upward from it instead of downward. The optional level narrows the result to
   * one level, so a level below startLevel returns an empty list.
   */
  public override suspend fun newCandidatesFrom(startLevel: Int, level: Int?):
      List<NewGrammarCandidate> {
    // The WHERE keeps only jlpt_level >= startLevel, so sorting by jlpt_level - startLevel is
    // plain ascending order starting at zero. With startLevel 3, levels 3, 4 and 5 sort as 0, 1
    // and 2, and lesson order breaks ties within a level.
    val _sql: String = """
        |
        |        SELECT g.id AS id, l.cluster_id AS clusterId FROM grammar_points g
        |        LEFT JOIN guest_grammar_progress p ON p.grammar_id = g.id
        |        LEFT JOIN grammar_lessons l ON l.grammar_id = g.id
        |        WHERE (p.grammar_id IS NULL OR p.status = 'new') AND g.jlpt_level >= ?
        |          AND (? IS NULL OR g.jlpt_level = ?)
        |        ORDER BY g.jlpt_level - ?, COALESCE(l.lesson_order, g.sort_order)
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startLevel.toLong())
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
        // Slot 4 feeds the ORDER BY offset. It takes the same startLevel as slot 1, because
        // positional slots are never shared between clauses.
        _argIndex = 4
        _stmt.bindLong(_argIndex, startLevel.toLong())
        val _columnIndexOfId: Int = 0
        val _columnIndexOfClusterId: Int = 1
        val _result: MutableList<NewGrammarCandidate> = mutableListOf()
        while (_stmt.step()) {
          val _item: NewGrammarCandidate
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClusterId: Long?
          if (_stmt.isNull(_columnIndexOfClusterId)) {
            _tmpClusterId = null
          } else {
            _tmpClusterId = _stmt.getLong(_columnIndexOfClusterId)
          }
          _item = NewGrammarCandidate(_tmpId,_tmpClusterId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each cluster id once (DISTINCT) that has at least one point whose progress status is
   * past 'new' and whose created_at is at or after startOfDay. The comparison is between text
   * values, so the cutoff only works if startOfDay uses the same format as created_at, and that
   * format must sort as strings in time order. Rows with a NULL status are never matched, since
   * NULL != 'new' is not true in SQL.
   */
  public override suspend fun clustersLearnedSince(startOfDay: String): List<Long> {
    val _sql: String = """
        |
        |        SELECT DISTINCT l.cluster_id FROM grammar_lessons l
        |        JOIN guest_grammar_progress p ON p.grammar_id = l.grammar_id
        |        WHERE p.status != 'new' AND p.created_at >= ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, startOfDay)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // Column 0 is read directly. The inner JOIN means only points that have a lesson row can
          // contribute a cluster.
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
   * Loads everything the lesson header needs for one point by joining its lesson row, the point
   * itself and the point's cluster. All three joins are inner, so the result is null when the
   * point has no lesson row or when the lesson's cluster_id matches no cluster. Only the first row
   * is read, and any further rows are ignored.
   */
  public override suspend fun lessonHead(grammarId: Long): GrammarLessonHead? {
    val _sql: String = """
        |
        |        SELECT g.id AS id, g.name_ja AS nameJa, g.jlpt_level AS jlptLevel,
        |               g.short_explanation AS shortExplanation, g.connection_pattern AS connectionPattern,
        |               g.common_mistakes AS commonMistakes,
        |               l.cluster_id AS clusterId, l.nuance AS nuance, l.constraint_subject AS constraintSubject,
        |               l.constraint_predicate AS constraintPredicate, l.register AS register, l.collocation AS collocation,
        |               c.name AS clusterName, c.function_name AS functionName, c.common AS common
        |        FROM grammar_lessons l
        |        JOIN grammar_points g ON g.id = l.grammar_id
        |        JOIN grammar_clusters c ON c.id = l.cluster_id
        |        WHERE l.grammar_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grammarId)
        // Indexes 0 to 14 follow the aliases in the SELECT in order. Adding or moving a column
        // there means renumbering these and the GrammarLessonHead constructor call.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfNameJa: Int = 1
        val _columnIndexOfJlptLevel: Int = 2
        val _columnIndexOfShortExplanation: Int = 3
        val _columnIndexOfConnectionPattern: Int = 4
        val _columnIndexOfCommonMistakes: Int = 5
        val _columnIndexOfClusterId: Int = 6
        val _columnIndexOfNuance: Int = 7
        val _columnIndexOfConstraintSubject: Int = 8
        val _columnIndexOfConstraintPredicate: Int = 9
        val _columnIndexOfRegister: Int = 10
        val _columnIndexOfCollocation: Int = 11
        val _columnIndexOfClusterName: Int = 12
        val _columnIndexOfFunctionName: Int = 13
        val _columnIndexOfCommon: Int = 14
        // The code treats nameJa, shortExplanation, clusterName, functionName and clusterId as
        // always present and reads them with no isNull check. Every other column goes through
        // isNull first, so SQL NULL becomes Kotlin null.
        val _result: GrammarLessonHead?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpNameJa: String
          _tmpNameJa = _stmt.getText(_columnIndexOfNameJa)
          val _tmpJlptLevel: Int
          _tmpJlptLevel = _stmt.getLong(_columnIndexOfJlptLevel).toInt()
          val _tmpShortExplanation: String
          _tmpShortExplanation = _stmt.getText(_columnIndexOfShortExplanation)
          val _tmpConnectionPattern: String?
          if (_stmt.isNull(_columnIndexOfConnectionPattern)) {
            _tmpConnectionPattern = null
          } else {
            _tmpConnectionPattern = _stmt.getText(_columnIndexOfConnectionPattern)
          }
          val _tmpCommonMistakes: String?
          if (_stmt.isNull(_columnIndexOfCommonMistakes)) {
            _tmpCommonMistakes = null
          } else {
            _tmpCommonMistakes = _stmt.getText(_columnIndexOfCommonMistakes)
          }
          val _tmpClusterId: Long
          _tmpClusterId = _stmt.getLong(_columnIndexOfClusterId)
          val _tmpNuance: String?
          if (_stmt.isNull(_columnIndexOfNuance)) {
            _tmpNuance = null
          } else {
            _tmpNuance = _stmt.getText(_columnIndexOfNuance)
          }
          val _tmpConstraintSubject: String?
          if (_stmt.isNull(_columnIndexOfConstraintSubject)) {
            _tmpConstraintSubject = null
          } else {
            _tmpConstraintSubject = _stmt.getText(_columnIndexOfConstraintSubject)
          }
          val _tmpConstraintPredicate: String?
          if (_stmt.isNull(_columnIndexOfConstraintPredicate)) {
            _tmpConstraintPredicate = null
          } else {
            _tmpConstraintPredicate = _stmt.getText(_columnIndexOfConstraintPredicate)
          }
          val _tmpRegister: String?
          if (_stmt.isNull(_columnIndexOfRegister)) {
            _tmpRegister = null
          } else {
            _tmpRegister = _stmt.getText(_columnIndexOfRegister)
          }
          val _tmpCollocation: String?
          if (_stmt.isNull(_columnIndexOfCollocation)) {
            _tmpCollocation = null
          } else {
            _tmpCollocation = _stmt.getText(_columnIndexOfCollocation)
          }
          val _tmpClusterName: String
          _tmpClusterName = _stmt.getText(_columnIndexOfClusterName)
          val _tmpFunctionName: String
          _tmpFunctionName = _stmt.getText(_columnIndexOfFunctionName)
          val _tmpCommon: String?
          if (_stmt.isNull(_columnIndexOfCommon)) {
            _tmpCommon = null
          } else {
            _tmpCommon = _stmt.getText(_columnIndexOfCommon)
          }
          // Arguments are positional, so their order must match the GrammarLessonHead constructor
          // parameters exactly.
          _result = GrammarLessonHead(_tmpId,_tmpNameJa,_tmpJlptLevel,_tmpShortExplanation,_tmpConnectionPattern,_tmpCommonMistakes,_tmpClusterId,_tmpNuance,_tmpConstraintSubject,_tmpConstraintPredicate,_tmpRegister,_tmpCollocation,_tmpClusterName,_tmpFunctionName,_tmpCommon)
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
   * Returns null in two cases that callers cannot tell apart: the point has no lesson row, or its
   * lesson row has a NULL cluster_id. If there are several lesson rows, only the first one stepped
   * is used.
   */
  public override suspend fun clusterIdOf(grammarId: Long): Long? {
    val _sql: String = "SELECT cluster_id FROM grammar_lessons WHERE grammar_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grammarId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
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
   * Lists the other learned points in the same cluster, ordered by cluster_order. The inner join
   * on progress drops mates with no progress row, and the status test drops those still 'new'. The
   * point passed as grammarId is always left out, even when it is learned.
   */
  public override suspend fun learnedMates(clusterId: Long, grammarId: Long): List<NamedPoint> {
    val _sql: String = """
        |
        |        SELECT g.id AS id, g.name_ja AS name FROM grammar_lessons l
        |        JOIN grammar_points g ON g.id = l.grammar_id
        |        JOIN guest_grammar_progress p ON p.grammar_id = l.grammar_id
        |        WHERE l.cluster_id = ? AND l.grammar_id != ? AND p.status != 'new'
        |        ORDER BY l.cluster_order
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clusterId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, grammarId)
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
   * Works like learnedMates without the progress join, so every other point in the cluster is
   * returned whatever its state. A cluster that holds only the given point yields an empty list.
   */
  public override suspend fun allMates(clusterId: Long, grammarId: Long): List<NamedPoint> {
    val _sql: String = """
        |
        |        SELECT g.id AS id, g.name_ja AS name FROM grammar_lessons l
        |        JOIN grammar_points g ON g.id = l.grammar_id
        |        WHERE l.cluster_id = ? AND l.grammar_id != ?
        |        ORDER BY l.cluster_order
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clusterId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, grammarId)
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
   * Looks up the note for an ordered pair: a_id must equal aId and b_id must equal bId. Calling
   * with the ids swapped finds something only if a row was stored in that order too. Returns null
   * when no row matches, and the first row stepped when several do.
   */
  public override suspend fun distinction(aId: Long, bId: Long): GrammarDistinctionEntity? {
    val _sql: String = "SELECT * FROM grammar_distinctions WHERE a_id = ? AND b_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, aId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, bId)
        // SELECT * gives no fixed column order, so each index is looked up by name.
        // getColumnIndexOrThrow throws if the result lacks one of these columns, before any row is
        // read.
        val _columnIndexOfClusterId: Int = getColumnIndexOrThrow(_stmt, "cluster_id")
        val _columnIndexOfAId: Int = getColumnIndexOrThrow(_stmt, "a_id")
        val _columnIndexOfBId: Int = getColumnIndexOrThrow(_stmt, "b_id")
        val _columnIndexOfDifference: Int = getColumnIndexOrThrow(_stmt, "difference")
        val _columnIndexOfDimension: Int = getColumnIndexOrThrow(_stmt, "dimension")
        val _result: GrammarDistinctionEntity?
        if (_stmt.step()) {
          val _tmpClusterId: Long
          _tmpClusterId = _stmt.getLong(_columnIndexOfClusterId)
          val _tmpAId: Long
          _tmpAId = _stmt.getLong(_columnIndexOfAId)
          val _tmpBId: Long
          _tmpBId = _stmt.getLong(_columnIndexOfBId)
          val _tmpDifference: String
          _tmpDifference = _stmt.getText(_columnIndexOfDifference)
          val _tmpDimension: String?
          if (_stmt.isNull(_columnIndexOfDimension)) {
            _tmpDimension = null
          } else {
            _tmpDimension = _stmt.getText(_columnIndexOfDimension)
          }
          _result = GrammarDistinctionEntity(_tmpClusterId,_tmpAId,_tmpBId,_tmpDifference,_tmpDimension)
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
   * Returns every stored pair note for the cluster in whatever order SQLite yields them, since the
   * query has no ORDER BY. An unknown cluster gives an empty list.
   */
  public override suspend fun distinctions(clusterId: Long): List<GrammarDistinctionEntity> {
    val _sql: String = "SELECT * FROM grammar_distinctions WHERE cluster_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clusterId)
        val _columnIndexOfClusterId: Int = getColumnIndexOrThrow(_stmt, "cluster_id")
        val _columnIndexOfAId: Int = getColumnIndexOrThrow(_stmt, "a_id")
        val _columnIndexOfBId: Int = getColumnIndexOrThrow(_stmt, "b_id")
        val _columnIndexOfDifference: Int = getColumnIndexOrThrow(_stmt, "difference")
        val _columnIndexOfDimension: Int = getColumnIndexOrThrow(_stmt, "dimension")
        val _result: MutableList<GrammarDistinctionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GrammarDistinctionEntity
          val _tmpClusterId: Long
          _tmpClusterId = _stmt.getLong(_columnIndexOfClusterId)
          val _tmpAId: Long
          _tmpAId = _stmt.getLong(_columnIndexOfAId)
          val _tmpBId: Long
          _tmpBId = _stmt.getLong(_columnIndexOfBId)
          val _tmpDifference: String
          _tmpDifference = _stmt.getText(_columnIndexOfDifference)
          val _tmpDimension: String?
          if (_stmt.isNull(_columnIndexOfDimension)) {
            _tmpDimension = null
          } else {
            _tmpDimension = _stmt.getText(_columnIndexOfDimension)
          }
          _item = GrammarDistinctionEntity(_tmpClusterId,_tmpAId,_tmpBId,_tmpDifference,_tmpDimension)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a point's concept questions ordered by seq. id breaks ties, so questions that share a
   * seq still come out in a stable order.
   */
  public override suspend fun conceptQuestions(grammarId: Long): List<GrammarConceptQuestionEntity> {
    val _sql: String = "SELECT * FROM grammar_concept_questions WHERE grammar_id = ? ORDER BY seq, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grammarId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGrammarId: Int = getColumnIndexOrThrow(_stmt, "grammar_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _result: MutableList<GrammarConceptQuestionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GrammarConceptQuestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGrammarId: Long
          _tmpGrammarId = _stmt.getLong(_columnIndexOfGrammarId)
          val _tmpSeq: Int
          // seq and answer are stored as integers and narrowed to Int with toInt(). options is
          // kept as the raw column text and is not parsed here.
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpOptions: String
          _tmpOptions = _stmt.getText(_columnIndexOfOptions)
          val _tmpAnswer: Int
          _tmpAnswer = _stmt.getLong(_columnIndexOfAnswer).toInt()
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          _item = GrammarConceptQuestionEntity(_tmpId,_tmpGrammarId,_tmpSeq,_tmpKind,_tmpQuestion,_tmpOptions,_tmpAnswer,_tmpWhy)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the minimal-pair rows of a cluster sorted by seq, then id. Each row carries its
   * sentence, sentence_cn, fits, not_fits and why texts exactly as stored.
   */
  public override suspend fun minimalPairs(clusterId: Long): List<GrammarMinimalPairEntity> {
    val _sql: String = "SELECT * FROM grammar_minimal_pairs WHERE cluster_id = ? ORDER BY seq, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clusterId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClusterId: Int = getColumnIndexOrThrow(_stmt, "cluster_id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSentence: Int = getColumnIndexOrThrow(_stmt, "sentence")
        val _columnIndexOfSentenceCn: Int = getColumnIndexOrThrow(_stmt, "sentence_cn")
        val _columnIndexOfFits: Int = getColumnIndexOrThrow(_stmt, "fits")
        val _columnIndexOfNotFits: Int = getColumnIndexOrThrow(_stmt, "not_fits")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _result: MutableList<GrammarMinimalPairEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GrammarMinimalPairEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClusterId: Long
          _tmpClusterId = _stmt.getLong(_columnIndexOfClusterId)
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpSentence: String
          _tmpSentence = _stmt.getText(_columnIndexOfSentence)
          val _tmpSentenceCn: String
          _tmpSentenceCn = _stmt.getText(_columnIndexOfSentenceCn)
          val _tmpFits: String
          _tmpFits = _stmt.getText(_columnIndexOfFits)
          val _tmpNotFits: String
          _tmpNotFits = _stmt.getText(_columnIndexOfNotFits)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          _item = GrammarMinimalPairEntity(_tmpId,_tmpClusterId,_tmpSeq,_tmpSentence,_tmpSentenceCn,_tmpFits,_tmpNotFits,_tmpWhy)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts a cluster's minimal pairs without loading them. An unknown cluster counts as 0.
   */
  public override suspend fun minimalPairCount(clusterId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM grammar_minimal_pairs WHERE cluster_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clusterId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // COUNT(*) always returns one row, so this 0 is only reached if the step yields nothing.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the full outline: one row per lesson with its cluster and function data, the point's
   * text and level, and whether the point is learned. A non-null level keeps only that level.
   * startLevel changes only the order: levels at or above it come first in ascending order, then
   * lower levels, nearest first.
   */
  public override suspend fun outlineRows(level: Int?, startLevel: Int?): List<GrammarOutlineRow> {
    // With startLevel null every row takes the first branch and sorts by jlpt_level ascending.
    // With startLevel 3, levels 3, 4 and 5 become 0, 1 and 2, while levels 2 and 1 become 10 + 3 -
    // 2 = 11 and 10 + 3 - 1 = 12. The added 10 keeps the lower group after the upper one as long
    // as the upper group's offsets stay below 11. Ties fall to lesson_order, cluster_order and
    // finally g.id.
    val _sql: String = """
        |
        |        SELECT c.function_code AS functionCode, c.function_name AS functionName,
        |               c.id AS clusterId, c.name AS clusterName, c.common AS common,
        |               g.id AS id, g.name_ja AS nameJa, g.short_explanation AS shortExplanation, g.jlpt_level AS jlptLevel,
        |               (p.status IS NOT NULL AND p.status != 'new') AS learned
        |        FROM grammar_lessons l
        |        JOIN grammar_clusters c ON c.id = l.cluster_id
        |        JOIN grammar_points g ON g.id = l.grammar_id
        |        LEFT JOIN guest_grammar_progress p ON p.grammar_id = l.grammar_id
        |        WHERE (? IS NULL OR g.jlpt_level = ?)
        |        ORDER BY CASE
        |                   WHEN ? IS NULL THEN g.jlpt_level
        |                   WHEN g.jlpt_level >= ? THEN g.jlpt_level - ?
        |                   ELSE 10 + ? - g.jlpt_level
        |                 END,
        |                 l.lesson_order, l.cluster_order, g.id
        |        
        """.trimMargin()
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
        // Slots 3 to 6 all receive startLevel, because the WHEN test, the comparison, the
        // subtraction and the ELSE arithmetic each use their own placeholder.
        _argIndex = 3
        if (startLevel == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, startLevel.toLong())
        }
        _argIndex = 4
        if (startLevel == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, startLevel.toLong())
        }
        _argIndex = 5
        if (startLevel == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, startLevel.toLong())
        }
        _argIndex = 6
        if (startLevel == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, startLevel.toLong())
        }
        val _columnIndexOfFunctionCode: Int = 0
        val _columnIndexOfFunctionName: Int = 1
        val _columnIndexOfClusterId: Int = 2
        val _columnIndexOfClusterName: Int = 3
        val _columnIndexOfCommon: Int = 4
        val _columnIndexOfId: Int = 5
        val _columnIndexOfNameJa: Int = 6
        val _columnIndexOfShortExplanation: Int = 7
        val _columnIndexOfJlptLevel: Int = 8
        val _columnIndexOfLearned: Int = 9
        val _result: MutableList<GrammarOutlineRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: GrammarOutlineRow
          val _tmpFunctionCode: String
          _tmpFunctionCode = _stmt.getText(_columnIndexOfFunctionCode)
          val _tmpFunctionName: String
          _tmpFunctionName = _stmt.getText(_columnIndexOfFunctionName)
          val _tmpClusterId: Long
          _tmpClusterId = _stmt.getLong(_columnIndexOfClusterId)
          val _tmpClusterName: String
          _tmpClusterName = _stmt.getText(_columnIndexOfClusterName)
          val _tmpCommon: String?
          if (_stmt.isNull(_columnIndexOfCommon)) {
            _tmpCommon = null
          } else {
            _tmpCommon = _stmt.getText(_columnIndexOfCommon)
          }
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpNameJa: String
          _tmpNameJa = _stmt.getText(_columnIndexOfNameJa)
          val _tmpShortExplanation: String?
          if (_stmt.isNull(_columnIndexOfShortExplanation)) {
            _tmpShortExplanation = null
          } else {
            _tmpShortExplanation = _stmt.getText(_columnIndexOfShortExplanation)
          }
          val _tmpJlptLevel: Int
          _tmpJlptLevel = _stmt.getLong(_columnIndexOfJlptLevel).toInt()
          // learned is computed in SQL. With no progress row, p.status is NULL and the AND
          // evaluates to 0, so never-started and 'new' points both read as false. SQLite returns 0
          // or 1, which becomes a Boolean by comparing with zero.
          val _tmpLearned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLearned).toInt()
          _tmpLearned = _tmp != 0
          _item =
              GrammarOutlineRow(_tmpFunctionCode,_tmpFunctionName,_tmpClusterId,_tmpClusterName,_tmpCommon,_tmpId,_tmpNameJa,_tmpShortExplanation,_tmpJlptLevel,_tmpLearned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one cluster by id, or null when none exists. Columns are found by name because the
   * query uses SELECT *.
   */
  public override suspend fun cluster(clusterId: Long): GrammarClusterEntity? {
    val _sql: String = "SELECT * FROM grammar_clusters WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clusterId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJlptLevel: Int = getColumnIndexOrThrow(_stmt, "jlpt_level")
        val _columnIndexOfFunctionCode: Int = getColumnIndexOrThrow(_stmt, "function_code")
        val _columnIndexOfFunctionName: Int = getColumnIndexOrThrow(_stmt, "function_name")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCommon: Int = getColumnIndexOrThrow(_stmt, "common")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _result: GrammarClusterEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJlptLevel: Int
          _tmpJlptLevel = _stmt.getLong(_columnIndexOfJlptLevel).toInt()
          val _tmpFunctionCode: String
          _tmpFunctionCode = _stmt.getText(_columnIndexOfFunctionCode)
          val _tmpFunctionName: String
          _tmpFunctionName = _stmt.getText(_columnIndexOfFunctionName)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCommon: String?
          if (_stmt.isNull(_columnIndexOfCommon)) {
            _tmpCommon = null
          } else {
            _tmpCommon = _stmt.getText(_columnIndexOfCommon)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _result =
              GrammarClusterEntity(_tmpId,_tmpJlptLevel,_tmpFunctionCode,_tmpFunctionName,_tmpName,_tmpCommon,_tmpSortOrder)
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
   * Lists every point in a cluster, including any already learned, ordered by cluster_order with
   * g.id as tie-breaker. Each point is flagged learned by the same NULL-safe expression as
   * outlineRows. Points with no progress row still appear, because the progress join is LEFT.
   */
  public override suspend fun clusterMembers(clusterId: Long): List<GrammarMemberRow> {
    val _sql: String = """
        |
        |        SELECT g.id AS id, g.name_ja AS nameJa, g.short_explanation AS shortExplanation, g.jlpt_level AS jlptLevel,
        |               (p.status IS NOT NULL AND p.status != 'new') AS learned
        |        FROM grammar_lessons l
        |        JOIN grammar_points g ON g.id = l.grammar_id
        |        LEFT JOIN guest_grammar_progress p ON p.grammar_id = l.grammar_id
        |        WHERE l.cluster_id = ? ORDER BY l.cluster_order, g.id
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, clusterId)
        val _columnIndexOfId: Int = 0
        val _columnIndexOfNameJa: Int = 1
        val _columnIndexOfShortExplanation: Int = 2
        val _columnIndexOfJlptLevel: Int = 3
        val _columnIndexOfLearned: Int = 4
        val _result: MutableList<GrammarMemberRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: GrammarMemberRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpNameJa: String
          _tmpNameJa = _stmt.getText(_columnIndexOfNameJa)
          val _tmpShortExplanation: String?
          if (_stmt.isNull(_columnIndexOfShortExplanation)) {
            _tmpShortExplanation = null
          } else {
            _tmpShortExplanation = _stmt.getText(_columnIndexOfShortExplanation)
          }
          val _tmpJlptLevel: Int
          _tmpJlptLevel = _stmt.getLong(_columnIndexOfJlptLevel).toInt()
          val _tmpLearned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLearned).toInt()
          _tmpLearned = _tmp != 0
          _item = GrammarMemberRow(_tmpId,_tmpNameJa,_tmpShortExplanation,_tmpJlptLevel,_tmpLearned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the cluster a point belongs to, along with how many lesson rows that cluster has. The
   * correlated subquery counts the given point too, so a cluster with three lessons reports 3.
   * Returns null when the point has no lesson row or its cluster is missing.
   */
  public override suspend fun clusterOf(grammarId: Long): GrammarClusterLink? {
    val _sql: String = """
        |
        |        SELECT c.id AS id, c.name AS name, (SELECT COUNT(*) FROM grammar_lessons m WHERE m.cluster_id = c.id) AS count
        |        FROM grammar_lessons l JOIN grammar_clusters c ON c.id = l.cluster_id
        |        WHERE l.grammar_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grammarId)
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfCount: Int = 2
        val _result: GrammarClusterLink?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _result = GrammarClusterLink(_tmpId,_tmpName,_tmpCount)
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
   * EXISTS yields 1 when the point has a progress row with a status other than 'new', and 0
   * otherwise. That includes having no progress row or a NULL status.
   */
  public override suspend fun isLearned(grammarId: Long): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM guest_grammar_progress WHERE grammar_id = ? AND status != 'new')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grammarId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // EXISTS always produces a row, so false here only covers a step that yields nothing.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * True when at least one lesson row references the id. grammar_points is not consulted.
   */
  public override suspend fun hasLesson(grammarId: Long): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM grammar_lessons WHERE grammar_id = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, grammarId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts grammar points that no lesson row references. These are the points for which lessonHead
   * and clusterOf return null and newCandidates reports a null clusterId.
   */
  public override suspend fun pointsWithoutLesson(): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM grammar_points g WHERE NOT EXISTS (SELECT 1 FROM grammar_lessons l WHERE l.grammar_id = g.id)"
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
   * Counts lessons and how many of them are unlearned (no progress row, or status 'new'). It uses
   * the same single-level filter as outlineRows plus an optional lower bound, and the lower bound
   * only applies when level is null.
   */
  public override suspend fun lessonCounts(level: Int?, minLevel: Int?): GrammarLessonCounts {
    // The second condition passes when level is given, and also passes when minLevel is absent;
    // otherwise it requires jlpt_level >= minLevel. For example, level null with minLevel 3 counts
    // lessons at levels 3 and above, while level 4 with minLevel 3 counts only level 4. COALESCE
    // turns the NULL that SUM gives over zero rows into 0.
    val _sql: String = """
        |
        |        SELECT COUNT(*) AS total,
        |               COALESCE(SUM(CASE WHEN p.grammar_id IS NULL OR p.status = 'new' THEN 1 ELSE 0 END), 0) AS unlearned
        |        FROM grammar_lessons l
        |        JOIN grammar_points g ON g.id = l.grammar_id
        |        LEFT JOIN guest_grammar_progress p ON p.grammar_id = l.grammar_id
        |        WHERE (? IS NULL OR g.jlpt_level = ?)
        |          AND (? IS NOT NULL OR ? IS NULL OR g.jlpt_level >= ?)
        |        
        """.trimMargin()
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
        // Slot 3 is the 'IS NOT NULL' switch of the second condition, so it gets level rather than
        // minLevel. Slots 4 and 5 carry minLevel.
        _argIndex = 3
        if (level == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, level.toLong())
        }
        _argIndex = 4
        if (minLevel == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, minLevel.toLong())
        }
        _argIndex = 5
        if (minLevel == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, minLevel.toLong())
        }
        val _columnIndexOfTotal: Int = 0
        val _columnIndexOfUnlearned: Int = 1
        val _result: GrammarLessonCounts
        if (_stmt.step()) {
          val _tmpTotal: Int
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          val _tmpUnlearned: Int
          _tmpUnlearned = _stmt.getLong(_columnIndexOfUnlearned).toInt()
          _result = GrammarLessonCounts(_tmpTotal,_tmpUnlearned)
        } else {
          // An aggregate without GROUP BY always yields one row, so this error(), which throws
          // IllegalStateException, guards a case the query itself does not produce.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.pelrefen.japanese.`data`.db.dao.GrammarLessonCounts'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds an audio file name for an example sentence by an exact text match on sentence_ja. Rows
   * with a NULL or empty audio_file are skipped, so a null result means no usable file. With
   * several matches, LIMIT 1 without ORDER BY takes whichever row SQLite reaches first.
   */
  public override suspend fun audioFile(sentence: String): String? {
    val _sql: String =
        "SELECT audio_file FROM grammar_examples WHERE sentence_ja = ? AND audio_file IS NOT NULL AND audio_file != '' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sentence)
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
        _stmt.close()
      }
    }
  }

  /**
   * Does the same lookup as audioFile but returns sentence_reading. Each query filters only its
   * own column, so a sentence can have an audio file and no reading, or the reverse.
   */
  public override suspend fun reading(sentence: String): String? {
    val _sql: String =
        "SELECT sentence_reading FROM grammar_examples WHERE sentence_ja = ? AND sentence_reading IS NOT NULL AND sentence_reading != '' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sentence)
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
        _stmt.close()
      }
    }
  }

  /**
   * Reports that no type converters are needed, since every column here is read directly as a
   * Long, Int, String or 0/1 Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
