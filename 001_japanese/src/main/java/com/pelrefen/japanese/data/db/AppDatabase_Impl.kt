/*
 * The concrete AppDatabase: it hands Room the open delegate (AppDatabaseOpenDelegate, which holds
 * the schema), the invalidation tracker over the 30 entity tables, and one lazily built DAO
 * implementation per accessor. No type converters and no auto-migrations are used; the migration
 * chain is registered in AppDatabase.buildDatabase.
 */
package com.pelrefen.japanese.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import com.pelrefen.japanese.data.db.dao.ContentMetaDao
import com.pelrefen.japanese.data.db.dao.ContentMetaDao_Impl
import com.pelrefen.japanese.data.db.dao.ErrorInterventionDao
import com.pelrefen.japanese.data.db.dao.ErrorInterventionDao_Impl
import com.pelrefen.japanese.data.db.dao.ExposureLogDao
import com.pelrefen.japanese.data.db.dao.ExposureLogDao_Impl
import com.pelrefen.japanese.data.db.dao.GrammarDao
import com.pelrefen.japanese.data.db.dao.GrammarDao_Impl
import com.pelrefen.japanese.data.db.dao.GrammarLessonDao
import com.pelrefen.japanese.data.db.dao.GrammarLessonDao_Impl
import com.pelrefen.japanese.data.db.dao.MissionDao
import com.pelrefen.japanese.data.db.dao.MissionDao_Impl
import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.dao.ProgressDao_Impl
import com.pelrefen.japanese.data.db.dao.ReviewLogDao
import com.pelrefen.japanese.data.db.dao.ReviewLogDao_Impl
import com.pelrefen.japanese.data.db.dao.ScenePhraseDao
import com.pelrefen.japanese.data.db.dao.ScenePhraseDao_Impl
import com.pelrefen.japanese.data.db.dao.StatsDao
import com.pelrefen.japanese.data.db.dao.StatsDao_Impl
import com.pelrefen.japanese.data.db.dao.WordDao
import com.pelrefen.japanese.data.db.dao.WordDao_Impl
import kotlin.reflect.KClass

/**
 * The concrete AppDatabase that AppDatabaseConstructor returns. It gives Room the open delegate
 * and the list of tracked tables, and it answers each DAO accessor from a lazily built field. Each
 * DAO is created once, on its first use, and the same DAO serves every later call on this database
 * instance. Every DAO gets this instance in its constructor and borrows its connections from it.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The lazy holder makes sure WordDao_Impl is built only when wordDao() is first called. Kotlin's
   * default lazy mode is synchronized, so two threads that call the accessor at the same moment
   * still share one instance. Every DAO field below follows this same pattern.
   */
  private val _wordDao: Lazy<WordDao> = lazy {
    WordDao_Impl(this)
  }

  private val _progressDao: Lazy<ProgressDao> = lazy {
    ProgressDao_Impl(this)
  }

  private val _statsDao: Lazy<StatsDao> = lazy {
    StatsDao_Impl(this)
  }

  private val _missionDao: Lazy<MissionDao> = lazy {
    MissionDao_Impl(this)
  }

  private val _reviewLogDao: Lazy<ReviewLogDao> = lazy {
    ReviewLogDao_Impl(this)
  }

  private val _errorInterventionDao: Lazy<ErrorInterventionDao> = lazy {
    ErrorInterventionDao_Impl(this)
  }

  private val _exposureLogDao: Lazy<ExposureLogDao> = lazy {
    ExposureLogDao_Impl(this)
  }

  private val _contentMetaDao: Lazy<ContentMetaDao> = lazy {
    ContentMetaDao_Impl(this)
  }

  private val _grammarDao: Lazy<GrammarDao> = lazy {
    GrammarDao_Impl(this)
  }

  private val _grammarLessonDao: Lazy<GrammarLessonDao> = lazy {
    GrammarLessonDao_Impl(this)
  }

  private val _scenePhraseDao: Lazy<ScenePhraseDao> = lazy {
    ScenePhraseDao_Impl(this)
  }

  /**
   * Room asks for the open delegate when it opens the file. The delegate is handed this instance
   * so it can call back into initInvalidationTracker, which is protected on RoomDatabase.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate = AppDatabaseOpenDelegate(this)

  /**
   * RoomDatabase.internalInitInvalidationTracker is protected, so the delegate, a separate class,
   * reaches it through this forwarder.
   */
  internal fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }

  /**
   * The tracker watches exactly the 30 table names listed here. If a table is left out, changes to
   * it are never reported to observers, so a query that observes that table would not refresh. The
   * shadow-table and view maps stay empty, so no shadow tables and no views are mapped to base
   * tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "words", "word_meanings", "word_examples", "word_relations", "word_packs", "word_pack_items", "guest_word_progress", "guest_daily_stats", "guest_study_sessions", "word_lists", "word_list_items", "daily_mission_completions", "memory_units", "review_log", "word_meta", "error_interventions", "exposure_log", "custom_words", "word_usage_items", "grammar_points", "grammar_examples", "grammar_confusions", "grammar_meta", "guest_grammar_progress", "guest_phrase_progress", "grammar_clusters", "grammar_lessons", "grammar_distinctions", "grammar_minimal_pairs", "grammar_concept_questions")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation asks for. All eleven DAOs
   * are entered, even one whose list is empty, such as ContentMetaDao_Impl. A DAO added to the
   * database would need its own entry here.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(WordDao::class, WordDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProgressDao::class, ProgressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StatsDao::class, StatsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MissionDao::class, MissionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReviewLogDao::class, ReviewLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ErrorInterventionDao::class, ErrorInterventionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ExposureLogDao::class, ExposureLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContentMetaDao::class, ContentMetaDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GrammarDao::class, GrammarDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GrammarLessonDao::class, GrammarLessonDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ScenePhraseDao::class, ScenePhraseDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so the builder is never asked for an auto-migration spec.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Always returns an empty list, so Room derives no version step by itself. Every schema upgrade
   * therefore has to come from migrations added to the builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor reads the lazy value. Repeated calls on the same database return the same DAO
   * object rather than building a new one.
   */
  public override fun wordDao(): WordDao = _wordDao.value

  public override fun progressDao(): ProgressDao = _progressDao.value

  public override fun statsDao(): StatsDao = _statsDao.value

  public override fun missionDao(): MissionDao = _missionDao.value

  public override fun reviewLogDao(): ReviewLogDao = _reviewLogDao.value

  public override fun errorInterventionDao(): ErrorInterventionDao = _errorInterventionDao.value

  public override fun exposureLogDao(): ExposureLogDao = _exposureLogDao.value

  public override fun contentMetaDao(): ContentMetaDao = _contentMetaDao.value

  public override fun grammarDao(): GrammarDao = _grammarDao.value

  public override fun grammarLessonDao(): GrammarLessonDao = _grammarLessonDao.value

  /**
   * This is the last accessor. Adding a DAO means adding its lazy field, an accessor like this
   * one, and an entry in getRequiredTypeConverterClasses.
   */
  public override fun scenePhraseDao(): ScenePhraseDao = _scenePhraseDao.value
}
