/*
 * Keeps one Room database whose content tables (words, meanings, examples, packs, grammar lessons)
 * come from a prebuilt SQLite file shipped with the app, and whose user tables (progress, stats,
 * lists, review logs) belong to the learner. On first launch the asset is copied to the database
 * path, reshaped to the table layout Room expects, and a content stamp is stored in prefs. On
 * later launches the stamp is compared with the bundled file, and on a mismatch only the content
 * tables are replaced from an attached copy, leaving user rows in place. Only after this
 * raw-SQLite preparation does Room open the file, applying the migration chain up to version 15
 * and re-running idempotent table setup on every open. The private DDL helpers use IF NOT EXISTS
 * and addColumnIfMissing throughout, so migrations, the content refresh and the open callback can
 * all call them repeatedly.
 */
package com.pelrefen.japanese.data.db

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL

import com.pelrefen.japanese.data.db.dao.ContentMetaDao
import com.pelrefen.japanese.data.db.dao.ErrorInterventionDao
import com.pelrefen.japanese.data.db.dao.ExposureLogDao
import com.pelrefen.japanese.data.db.dao.GrammarDao
import com.pelrefen.japanese.data.db.dao.GrammarLessonDao
import com.pelrefen.japanese.data.db.dao.MissionDao
import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.dao.ReviewLogDao
import com.pelrefen.japanese.data.db.dao.ScenePhraseDao
import com.pelrefen.japanese.data.db.dao.StatsDao
import com.pelrefen.japanese.data.db.dao.WordDao
import com.pelrefen.japanese.data.db.entity.CustomWord
import com.pelrefen.japanese.data.db.entity.DailyMissionCompletion
import com.pelrefen.japanese.data.db.entity.ErrorIntervention
import com.pelrefen.japanese.data.db.entity.ExposureLogEntry
import com.pelrefen.japanese.data.db.entity.GrammarClusterEntity
import com.pelrefen.japanese.data.db.entity.GrammarConceptQuestionEntity
import com.pelrefen.japanese.data.db.entity.GrammarConfusionEntity
import com.pelrefen.japanese.data.db.entity.GrammarDistinctionEntity
import com.pelrefen.japanese.data.db.entity.GrammarExampleEntity
import com.pelrefen.japanese.data.db.entity.GrammarLessonEntity
import com.pelrefen.japanese.data.db.entity.GrammarMetaEntity
import com.pelrefen.japanese.data.db.entity.GrammarMinimalPairEntity
import com.pelrefen.japanese.data.db.entity.GrammarPointEntity
import com.pelrefen.japanese.data.db.entity.GuestDailyStats
import com.pelrefen.japanese.data.db.entity.GuestGrammarProgress
import com.pelrefen.japanese.data.db.entity.GuestPhraseProgress
import com.pelrefen.japanese.data.db.entity.GuestStudySession
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.db.entity.ReviewLogEntry
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordListItem
import com.pelrefen.japanese.data.db.entity.WordMeaning
import com.pelrefen.japanese.data.db.entity.WordMeta
import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.data.db.entity.WordPackItem
import com.pelrefen.japanese.data.db.entity.WordRelation
import com.pelrefen.japanese.data.db.entity.WordUsageItem
import com.pelrefen.japanese.platform.PlatformContext

import java.io.File
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.UUID

import kotlin.jvm.Volatile

import kotlinx.coroutines.Dispatchers

/**
 * Version 15 is reached through the Migration objects below, one per step from 1 to 15, all
 * registered in buildDatabase; tables such as guest_rep_stats and analytics_events are created by
 * raw SQL in this file and are not listed as entities.
 */
@Database(
    entities = [
        Word::class,
        WordMeaning::class,
        WordExample::class,
        WordRelation::class,
        WordPack::class,
        WordPackItem::class,
        GuestWordProgress::class,
        GuestDailyStats::class,
        GuestStudySession::class,
        WordList::class,
        WordListItem::class,
        DailyMissionCompletion::class,
        MemoryUnit::class,
        ReviewLogEntry::class,
        WordMeta::class,
        ErrorIntervention::class,
        ExposureLogEntry::class,
        CustomWord::class,
        WordUsageItem::class,
        GrammarPointEntity::class,
        GrammarExampleEntity::class,
        GrammarConfusionEntity::class,
        GrammarMetaEntity::class,
        GuestGrammarProgress::class,
        GuestPhraseProgress::class,
        GrammarClusterEntity::class,
        GrammarLessonEntity::class,
        GrammarDistinctionEntity::class,
        GrammarMinimalPairEntity::class,
        GrammarConceptQuestionEntity::class,
    ],
    version = 15,
    exportSchema = false,
)
/**
 * Room's multiplatform setup instantiates the database through AppDatabaseConstructor instead of
 * reflection.
 */
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room implements each of these accessors; all DAOs share the single connection pool of this
     * database instance.
     */
    abstract fun wordDao(): WordDao
    abstract fun progressDao(): ProgressDao
    abstract fun statsDao(): StatsDao
    abstract fun missionDao(): MissionDao
    abstract fun reviewLogDao(): ReviewLogDao
    abstract fun errorInterventionDao(): ErrorInterventionDao
    abstract fun exposureLogDao(): ExposureLogDao
    abstract fun contentMetaDao(): ContentMetaDao
    abstract fun grammarDao(): GrammarDao
    abstract fun grammarLessonDao(): GrammarLessonDao
    abstract fun scenePhraseDao(): ScenePhraseDao

    companion object {
        /**
         * Serves both as the default file name under the platform database directory and as the
         * asset name copied on first creation.
         */
        const val DB_NAME = "pelrefen_words.db"
        @Volatile private var INSTANCE: AppDatabase? = null
        private const val PREFS = "settings"
        /**
         * Holds the content stamp (asset hash plus suffix) last applied to the user's file; its
         * absence or any difference triggers a content refresh.
         */
        private const val KEY_WORD_DB_HASH = "bundled_word_db_hash"

        /**
         * Both columns are nullable, so existing rows get NULL; addColumnIfMissing makes the step
         * a no-op if a column is already there.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(connection: SQLiteConnection) {
                connection.addColumnIfMissing("guest_word_progress", "stability", "REAL")
                connection.addColumnIfMissing("guest_word_progress", "difficulty", "REAL")
            }
        }

        /**
         * Declared out of numeric order, which does not matter: Room picks migrations by their
         * start and end versions, not by declaration order.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(connection: SQLiteConnection) {
                connection.createLearningEngineTablesIfNeeded()
            }
        }

        /**
         * Runs the same table setup as later steps because every helper is idempotent, so a
         * database that jumps from 3 straight to 15 still gets each table once.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(connection: SQLiteConnection) {
                connection.createUserTablesIfNeeded()
                connection.createReviewLogTablesIfNeeded()
                connection.createLearningEngineTablesIfNeeded()
            }
        }

        /**
         * Creates the review-log tables first, because the inserts below need memory_units and its
         * unique index to exist.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(connection: SQLiteConnection) {
                connection.createUserTablesIfNeeded()
                connection.createReviewLogTablesIfNeeded()

                // All word ids are read and the statement closed before any insert runs, so no
                // write happens while the SELECT is still being stepped.
                val wordIds = mutableListOf<Long>()
                connection.prepare("SELECT word_id FROM guest_word_progress").use { st ->
                    while (st.step()) wordIds.add(st.getLong(0))
                }

                // One timestamp is shared by every row created in this migration;
                // OffsetDateTime.toString gives an ISO-8601 string with offset.
                val now = OffsetDateTime.now().toString()
                // Each existing progress row gets one active 'recognition' memory unit with a
                // fresh random UUID; OR IGNORE drops a row that would repeat (content_type,
                // content_id, dimension), which the unique index from addContentType forbids.
                for (wid in wordIds) {
                    connection.execSQL("""
                        INSERT OR IGNORE INTO memory_units
                        (id, content_id, dimension, is_active, created_at)
                        VALUES ('${UUID.randomUUID()}', $wid, 'recognition', 1, '$now')
                    """.trimIndent())
                }
            }
        }

        // 5 → 6：补建学习引擎表（与 MIGRATION_4_5 相同动作）；
        // createLearningEngineTablesIfNeeded() 内部全是 IF NOT EXISTS，可重复执行。
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(connection: SQLiteConnection) {
                connection.createLearningEngineTablesIfNeeded()
            }
        }

        // 6 → 7：guest_daily_stats 新增 study_seconds，
        // study_seconds = 0 的行用 分钟×60 回填。
        val MIGRATION_6_7 = object : Migration(6, 7) {
            // Example: a row with study_minutes 12 and study_seconds 0 becomes 720; a row already
            // holding seconds is left alone, and a 0-minute row stays 0.
            override fun migrate(connection: SQLiteConnection) {
                connection.addColumnIfMissing("guest_daily_stats", "study_seconds", "INTEGER NOT NULL DEFAULT 0")
                connection.execSQL(
                    "UPDATE guest_daily_stats SET study_seconds = study_minutes * 60 WHERE study_seconds = 0")
            }
        }

        // 7 → 8：语法模块表 + memory_units.content_type + 语法日维度统计。
        val MIGRATION_7_8 = object : Migration(7, 8) {
            // addContentType must run here as well because databases at version 7 still have the
            // old (content_id, dimension) unique index on memory_units.
            override fun migrate(connection: SQLiteConnection) {
                connection.createGrammarTablesIfNeeded()
                connection.addContentType()
                connection.addColumnIfMissing("guest_daily_stats", "grammar_learned", "INTEGER NOT NULL DEFAULT 0")
                connection.addColumnIfMissing("guest_daily_stats", "grammar_reviewed", "INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 8 → 9：guest_daily_stats 新增 conjugation_reps 计数。
        val MIGRATION_8_9 = object : Migration(8, 9) {
            // Default 0 is required: SQLite rejects adding a NOT NULL column without a non-null
            // default.
            override fun migrate(connection: SQLiteConnection) {
                connection.addColumnIfMissing("guest_daily_stats", "conjugation_reps", "INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 9 → 10：新增 self_assessed。stability 为空、状态为 mastered/expert、
        // 且复习记录只有 detail/placement 题型的词标记为 1。
        val MIGRATION_9_10 = object : Migration(9, 10) {
            // The first EXISTS keeps words with no word review at all at 0; the NOT EXISTS rejects
            // any word with even one review of another question type. Example: reviews [detail,
            // placement] give 1, reviews [detail, plus any other type] give 0.
            override fun migrate(connection: SQLiteConnection) {
                connection.addColumnIfMissing("guest_word_progress", "self_assessed", "INTEGER NOT NULL DEFAULT 0")
                connection.execSQL("""
                    UPDATE guest_word_progress SET self_assessed = 1
                    WHERE stability IS NULL
                      AND status IN ('mastered', 'expert')
                      AND EXISTS (
                            SELECT 1 FROM review_log r
                            WHERE r.content_type = 'word' AND r.content_id = guest_word_progress.word_id)
                      AND NOT EXISTS (
                            SELECT 1 FROM review_log r
                            WHERE r.content_type = 'word' AND r.content_id = guest_word_progress.word_id
                              AND r.question_type NOT IN ('detail', 'placement'))
                """.trimIndent())
            }
        }

        // 10 → 11：短语进度表
        val MIGRATION_10_11 = object : Migration(10, 11) {
            // Only the phrase progress table and analytics_events are created; both are IF NOT
            // EXISTS, so a database that already has them is unchanged.
            override fun migrate(connection: SQLiteConnection) {
                createPhraseProgress(connection)
            }
        }

        // 11 → 12：review_log 新增 scheduler_applied；状态前后相同的记录、
        // 以及空答且无状态的 intervention 记录标为 0。
        val MIGRATION_11_12 = object : Migration(11, 12) {
            // The default 1 marks every existing row first; the UPDATE then sets 0 where the state
            // did not change, or where an 'intervention' row has a NULL or empty answer (COALESCE
            // treats both alike) and no state on either side.
            override fun migrate(connection: SQLiteConnection) {
                connection.addColumnIfMissing("review_log", "scheduler_applied", "INTEGER NOT NULL DEFAULT 1")
                connection.execSQL("""
                    UPDATE review_log SET scheduler_applied = 0
                    WHERE (state_before IS NOT NULL AND state_after IS NOT NULL AND state_before = state_after)
                    OR (question_type = 'intervention' AND COALESCE(user_answer, '') = ''
                        AND state_before IS NULL AND state_after IS NULL)
                """.trimIndent())
            }
        }

        // 12 → 13：为笔记、收藏各加独立的 note_updated_at / favorite_updated_at，已有行留 NULL。
        val MIGRATION_12_13 = object : Migration(12, 13) {
            // Both columns are nullable TEXT, so no default is needed and existing rows read NULL.
            override fun migrate(connection: SQLiteConnection) {
                connection.addColumnIfMissing("guest_word_progress", "note_updated_at", "TEXT")
                connection.addColumnIfMissing("guest_word_progress", "favorite_updated_at", "TEXT")
            }
        }

        // 13 → 14：按 GRAMMAR_DDL 逐表重建语法课程内容表，保留原有数据。
        val MIGRATION_13_14 = object : Migration(13, 14) {
            // Tables are processed in LESSON_CONTENT_COLS insertion order; a table that does not
            // exist yet is just created from GRAMMAR_DDL with no data to copy.
            override fun migrate(connection: SQLiteConnection) {
                for ((table, cols) in LESSON_CONTENT_COLS) connection.rebuildToRoomShape(table, cols)
            }
        }

        // 14 → 15：新增 total_reps，按 correct_count + incorrect_count 回填。
        val MIGRATION_14_15 = object : Migration(14, 15) {
            // Example: correct_count 7 and incorrect_count 3 give total_reps 10; rows where
            // total_reps is already nonzero are kept, and a 0 + 0 row stays 0.
            override fun migrate(connection: SQLiteConnection) {
                connection.addColumnIfMissing("guest_word_progress", "total_reps", "INTEGER NOT NULL DEFAULT 0")
                connection.execSQL("UPDATE guest_word_progress SET total_reps = correct_count + incorrect_count WHERE total_reps = 0")
            }
        }

        // 语法相关表的建表与建索引语句，对应 Room 实体形状。
        private val GRAMMAR_DDL: Map<String, List<String>> = mapOf(
            "grammar_points" to listOf(
                """CREATE TABLE IF NOT EXISTS grammar_points (
                    id INTEGER NOT NULL,
                    grammar_code TEXT,
                    jlpt_level INTEGER NOT NULL DEFAULT 5,
                    name_ja TEXT NOT NULL,
                    name_cn TEXT NOT NULL DEFAULT '',
                    grammar_type TEXT,
                    connection_pattern TEXT,
                    short_explanation TEXT NOT NULL DEFAULT '',
                    detailed_explanation TEXT,
                    usage_notes TEXT,
                    common_mistakes TEXT,
                    sort_order INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(id))""",
                "CREATE INDEX IF NOT EXISTS index_grammar_points_jlpt_level_sort_order ON grammar_points(jlpt_level, sort_order)",
            ),
            "grammar_examples" to listOf(
                """CREATE TABLE IF NOT EXISTS grammar_examples (
                    id INTEGER NOT NULL,
                    grammar_id INTEGER NOT NULL,
                    seq INTEGER NOT NULL DEFAULT 0,
                    sentence_ja TEXT NOT NULL,
                    sentence_reading TEXT,
                    sentence_cn TEXT NOT NULL DEFAULT '',
                    highlight_start INTEGER,
                    highlight_end INTEGER,
                    is_core INTEGER NOT NULL DEFAULT 0,
                    audio_file TEXT,
                    PRIMARY KEY(id))""",
                "CREATE INDEX IF NOT EXISTS index_grammar_examples_grammar_id_seq ON grammar_examples(grammar_id, seq)",
            ),
            "grammar_confusions" to listOf(
                """CREATE TABLE IF NOT EXISTS grammar_confusions (
                    grammar_id INTEGER NOT NULL,
                    related_id INTEGER NOT NULL,
                    rank INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(grammar_id, related_id))""",
            ),
            "grammar_meta" to listOf(
                """CREATE TABLE IF NOT EXISTS grammar_meta (
                    key TEXT NOT NULL,
                    value TEXT NOT NULL,
                    PRIMARY KEY(key))""",
            ),
            "grammar_clusters" to listOf(
                """CREATE TABLE IF NOT EXISTS grammar_clusters (
                    id INTEGER NOT NULL,
                    jlpt_level INTEGER NOT NULL,
                    function_code TEXT NOT NULL,
                    function_name TEXT NOT NULL,
                    name TEXT NOT NULL,
                    common TEXT,
                    sort_order INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(id))""",
            ),
            "grammar_lessons" to listOf(
                """CREATE TABLE IF NOT EXISTS grammar_lessons (
                    grammar_id INTEGER NOT NULL,
                    cluster_id INTEGER NOT NULL,
                    cluster_order INTEGER NOT NULL DEFAULT 0,
                    lesson_order INTEGER NOT NULL DEFAULT 0,
                    nuance TEXT,
                    constraint_subject TEXT,
                    constraint_predicate TEXT,
                    register TEXT,
                    collocation TEXT,
                    only_feature TEXT,
                    PRIMARY KEY(grammar_id))""",
                "CREATE INDEX IF NOT EXISTS index_grammar_lessons_cluster_id_cluster_order ON grammar_lessons(cluster_id, cluster_order)",
            ),
            "grammar_distinctions" to listOf(
                """CREATE TABLE IF NOT EXISTS grammar_distinctions (
                    cluster_id INTEGER NOT NULL,
                    a_id INTEGER NOT NULL,
                    b_id INTEGER NOT NULL,
                    difference TEXT NOT NULL,
                    dimension TEXT,
                    PRIMARY KEY(a_id, b_id))""",
            ),
            "grammar_minimal_pairs" to listOf(
                """CREATE TABLE IF NOT EXISTS grammar_minimal_pairs (
                    id INTEGER NOT NULL,
                    cluster_id INTEGER NOT NULL,
                    seq INTEGER NOT NULL DEFAULT 0,
                    sentence TEXT NOT NULL,
                    sentence_cn TEXT NOT NULL DEFAULT '',
                    fits TEXT NOT NULL,
                    not_fits TEXT NOT NULL,
                    why TEXT NOT NULL DEFAULT '',
                    PRIMARY KEY(id))""",
                "CREATE INDEX IF NOT EXISTS index_grammar_minimal_pairs_cluster_id_seq ON grammar_minimal_pairs(cluster_id, seq)",
            ),
            "grammar_concept_questions" to listOf(
                """CREATE TABLE IF NOT EXISTS grammar_concept_questions (
                    id INTEGER NOT NULL,
                    grammar_id INTEGER NOT NULL,
                    seq INTEGER NOT NULL DEFAULT 0,
                    kind TEXT NOT NULL DEFAULT '',
                    question TEXT NOT NULL,
                    options TEXT NOT NULL,
                    answer INTEGER NOT NULL,
                    why TEXT NOT NULL DEFAULT '',
                    PRIMARY KEY(id))""",
                "CREATE INDEX IF NOT EXISTS index_grammar_concept_questions_grammar_id_seq ON grammar_concept_questions(grammar_id, seq)",
            ),
            "guest_grammar_progress" to listOf(
                """CREATE TABLE IF NOT EXISTS guest_grammar_progress (
                    grammar_id INTEGER NOT NULL,
                    status TEXT NOT NULL DEFAULT 'new',
                    ease_factor REAL NOT NULL DEFAULT 2.5,
                    interval_days INTEGER NOT NULL DEFAULT 0,
                    repetitions INTEGER NOT NULL DEFAULT 0,
                    stability REAL,
                    difficulty REAL,
                    lapses INTEGER NOT NULL DEFAULT 0,
                    relearn_sessions INTEGER NOT NULL DEFAULT 0,
                    example_cursor INTEGER NOT NULL DEFAULT 0,
                    last_reviewed_at TEXT,
                    next_review_at TEXT,
                    created_at TEXT NOT NULL,
                    updated_at TEXT NOT NULL,
                    synced_at TEXT,
                    PRIMARY KEY(grammar_id))""",
                "CREATE INDEX IF NOT EXISTS index_guest_grammar_progress_next_review_at ON guest_grammar_progress(next_review_at)",
            ),
        )

        // 刷新时以内置库数据整表替换的内容表：(表名, 列清单)。
        private val CONTENT_TABLES = listOf(
            "words" to "id, jlpt_level, kanji, kana, romaji, primary_meaning, part_of_speech, chinese_trap, memory_hook, audio_url, stroke_data, sort_order, frequency, jlpt_frequency",
            "word_meanings" to "id, word_id, meaning, meaning_ja, part_of_speech, sort_order, is_primary",
            "word_examples" to "id, word_id, sentence_ja, sentence_kana, sentence_zh, audio_url, sort_order",
            "word_relations" to "word_id, related_word_id, relation_type, sort_order",
            "word_packs" to "id, name, category, description, price_cny, is_free, word_count, icon_emoji",
            "word_pack_items" to "pack_id, word_id",
            "word_meta" to "word_id, frequency_rank, frequency_source, verified_status, verified_at, pitch_accent, same_as_chinese",
            "word_usage_items" to "id, word_id, is_correct, sentence_ja, sentence_kana, sentence_zh, error_kind, explanation, fix, sort_order",
            "grammar_points" to "id, grammar_code, jlpt_level, name_ja, name_cn, grammar_type, connection_pattern, short_explanation, detailed_explanation, usage_notes, common_mistakes, sort_order",
            "grammar_examples" to "id, grammar_id, seq, sentence_ja, sentence_reading, sentence_cn, highlight_start, highlight_end, is_core, audio_file",
            "grammar_confusions" to "grammar_id, related_id, rank",
            "grammar_meta" to "key, value",
            "grammar_clusters" to "id, jlpt_level, function_code, function_name, name, common, sort_order",
            "grammar_lessons" to "grammar_id, cluster_id, cluster_order, lesson_order, nuance, constraint_subject, constraint_predicate, register, collocation, only_feature",
            "grammar_distinctions" to "cluster_id, a_id, b_id, difference, dimension",
            "grammar_minimal_pairs" to "id, cluster_id, seq, sentence, sentence_cn, fits, not_fits, why",
            "grammar_concept_questions" to "id, grammar_id, seq, kind, question, options, answer, why",
        )
        // 语法课程内容表（cluster / lesson 等）的列清单——MIGRATION_13_14 的逐表重建复用（DDL 见 GRAMMAR_DDL）。
        private val LESSON_CONTENT_COLS = linkedMapOf(
            "grammar_clusters" to "id, jlpt_level, function_code, function_name, name, common, sort_order",
            "grammar_lessons" to "grammar_id, cluster_id, cluster_order, lesson_order, nuance, constraint_subject, constraint_predicate, register, collocation, only_feature",
            "grammar_distinctions" to "cluster_id, a_id, b_id, difference, dimension",
            "grammar_minimal_pairs" to "id, cluster_id, seq, sentence, sentence_cn, fits, not_fits, why",
            "grammar_concept_questions" to "id, grammar_id, seq, kind, question, options, answer, why",
        )
        // fixPrebuiltSchema 中按 Room 形状重建的语法内容表：(表名 → 列清单)。
        private val GRAMMAR_CONTENT_COLS: Map<String, String> = mapOf(
            "grammar_points" to "id, grammar_code, jlpt_level, name_ja, name_cn, grammar_type, connection_pattern, short_explanation, detailed_explanation, usage_notes, common_mistakes, sort_order",
            "grammar_examples" to "id, grammar_id, seq, sentence_ja, sentence_reading, sentence_cn, highlight_start, highlight_end, is_core, audio_file",
            "grammar_confusions" to "grammar_id, related_id, rank",
            "grammar_meta" to "key, value",
        ) + LESSON_CONTENT_COLS
        // 内容 stamp 的后缀，附在词库 .db 哈希之后。
        private const val CONTENT_STAMP_SUFFIX = "+lessons-v14"

        // 单例，首次调用时构建。
        fun getInstance(context: PlatformContext): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building twice, so the file copy or refresh in buildDatabase runs at most once
                // per process through this path.
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }

        /**
         * Every call opens a separate instance with its own file preparation; the result is never
         * stored in INSTANCE.
         */
        fun build(context: PlatformContext, name: String = DB_NAME): AppDatabase =
            buildDatabase(context, name)

        /**
         * All raw-SQLite work on the file (copy, reshape, refresh) finishes and its connections
         * close before Room is built, so Room never opens a half-prepared file.
         */
        private fun buildDatabase(context: PlatformContext, name: String = DB_NAME): AppDatabase {
            val dbFile = File(context.databasePath(name))
            // A missing file is the first-run path; an existing file only gets its content tables
            // refreshed and never recopied.
            if (!dbFile.exists()) {
                // The copy lands with its final name only once complete, and is then reshaped in
                // place, dropping any user tables the asset carries.
                copyDatabaseFromAssets(context, dbFile)
                fixPrebuiltSchema(dbFile.absolutePath)
                // The stamp is hashed from the asset and written only on this path; if writing
                // fails, prefs keep no stamp, so the next launch sees a mismatch and runs a
                // refresh that reloads the same content.
                runCatching {
                    context.prefs(PREFS).edit()
                        .putString(KEY_WORD_DB_HASH, contentStamp(context))
                        .apply()
                }
            } else {
                // A failed refresh has already rolled back its own transaction, so the previous
                // content stays and the stored stamp is unchanged, causing another attempt on the
                // next launch.
                runCatching { refreshWordDataIfNeeded(context, dbFile) }.onFailure {
                    println("[word-db] refresh failed, keep old data: $it")
                }
            }

            // BundledSQLiteDriver uses the SQLite build shipped inside the library rather than the
            // platform's, and queries without their own context run on Dispatchers.IO.
            return roomBuilder(context, name)
                .setDriver(BundledSQLiteDriver())
                .setQueryCoroutineContext(Dispatchers.IO)
                .addCallback(object : RoomDatabase.Callback() {
                    // Runs on every open, after any migrations, re-running the idempotent
                    // user-table setup so that tables dropped from a fresh copy and the non-entity
                    // tables guest_rep_stats and analytics_events exist before DAOs touch them.
                    override fun onOpen(connection: SQLiteConnection) {
                        connection.createUserTablesIfNeeded()
                    }
                })
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15)
                .build()
        }

        // 内置词库 .db 的整文件 SHA-256（十六进制）。
        private fun bundledWordDbHash(context: PlatformContext): String {
            // Hashes the asset bytes themselves, so any change to the bundled file, however small,
            // changes the stamp.
            val md = MessageDigest.getInstance("SHA-256")
            context.openBundledAsset("pelrefen_words.db").use { input ->
                val buf = ByteArray(65536)
                // Reads in 64 KiB chunks, so memory use does not grow with the asset size.
                while (true) {
                    val n = input.read(buf)
                    // read returns -1 at end of stream; with a non-empty buffer it never returns
                    // 0, so this test ends the loop only at end of input.
                    if (n <= 0) break
                    md.update(buf, 0, n)
                }
            }
            // Java's formatter adds 256 to a negative Byte under %x, so each byte becomes two
            // lowercase hex digits (-1 gives "ff") and the 32-byte digest gives 64 characters.
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        // 内容 stamp = 词库 .db 哈希 + CONTENT_STAMP_SUFFIX；与 prefs 中记录的不一致时刷新内容。
        private fun contentStamp(context: PlatformContext): String =
            bundledWordDbHash(context) + CONTENT_STAMP_SUFFIX

        // 把内置词库的【内容】刷到用户库。
        // stamp 未变则直接返回；否则把新 .db ATTACH，逐内容表 DELETE+INSERT 换成 bundle 版本；
        // 用户态表原样保留；最后把 stamp 落盘到 prefs 作为已刷版本。
        private fun refreshWordDataIfNeeded(context: PlatformContext, dbFile: File) {
            // Stamp check, temp copy, schema reshape, one transaction of deletes and inserts, then
            // the stamp write, in that order; any exception leaves the stamp untouched.
            val prefs = context.prefs(PREFS)
            val bundledHash = contentStamp(context)
            // A first run with no stored value reads null, which never equals a stamp; changing
            // CONTENT_STAMP_SUFFIX alone also forces one refresh even when the asset bytes are
            // unchanged.
            if (prefs.getString(KEY_WORD_DB_HASH, null) == bundledHash) return

            // The temp copy sits next to the database as "<name>.bundle.tmp", on the same storage
            // as the user file.
            val tmp = File(dbFile.parentFile, dbFile.name + ".bundle.tmp")
            try {
                // Removes any leftover copy from an interrupted earlier run before writing a new
                // one.
                tmp.delete()
                context.openBundledAsset("pelrefen_words.db").use { input ->
                    tmp.outputStream().use { output -> input.copyTo(output) }
                }
                // Reshaping happens on the temp copy, not the user file, so its content tables get
                // the same columns as the user's tables and its own user tables are dropped before
                // anything is read from it.
                fixPrebuiltSchema(tmp.absolutePath) // 先校形状，列结构与 Room 期望对齐

                // A raw connection outside Room; it is closed before buildDatabase goes on to
                // build Room.
                val db = RawSqlite.open(dbFile.absolutePath)
                try {
                    try {
                        // Single quotes in the path are doubled so it stays one SQL string
                        // literal; a path "a'b" is written as 'a''b'.
                        db.execSQL("ATTACH DATABASE '${tmp.absolutePath.replace("'", "''")}' AS newdb")
                        db.execSQL("PRAGMA foreign_keys = OFF")
                        // Every DELETE and INSERT below commits together, so readers never see
                        // content tables half emptied.
                        db.execSQL("BEGIN")
                        // Lists which tables the bundle actually has, so a content table it lacks
                        // keeps its current rows instead of failing the copy.
                        val newTables = mutableSetOf<String>()
                        db.prepare("SELECT name FROM newdb.sqlite_master WHERE type = 'table'").use { st ->
                            while (st.step()) newTables.add(st.getText(0))
                        }
                        // filter keeps CONTENT_TABLES order, which puts parent tables such as
                        // words and word_packs before the tables that reference them.
                        val present = CONTENT_TABLES.filter { it.first in newTables }

                        // Both calls make sure every target table exists, so the INSERT into a
                        // table the user file never had does not fail.
                        db.createLearningEngineTablesIfNeeded() // 确保学习引擎表在（旧库可能缺）
                        db.createGrammarTablesIfNeeded()       // 同上，语法表

                        // 逆序清空 bundle 中存在的内容表；bundle 里没有的语法课程表也清空。
                        for ((table, _) in present.asReversed()) {
                            // Children are cleared before their parents, the reverse of the insert
                            // order used below.
                            db.execSQL("DELETE FROM $table")
                        }
                        LESSON_CONTENT_COLS.keys.filter { it !in newTables }.forEach { db.execSQL("DELETE FROM $it") }

                        // 导入：仅内容列；bundle 里缺失的列（如 same_as_chinese/jlpt_frequency）以 0 填充
                        for ((table, cols) in present) {
                            // Column names come from field 1 of table_info on the attached copy,
                            // which gives each column's name.
                            val newCols = mutableSetOf<String>()
                            db.prepare("PRAGMA newdb.table_info($table)").use { st ->
                                while (st.step()) newCols.add(st.getText(1))
                            }
                            // Example: with the words list ending in jlpt_frequency, a bundle
                            // table without that column yields "...,0 AS jlpt_frequency", so the
                            // row count and column positions still match the INSERT list.
                            val selectCols = cols.split(",").joinToString(",") { c ->
                                val name = c.trim()
                                if (name in newCols) name else "0 AS $name"
                            }
                            // Naming the target columns lets any extra columns in the user's table
                            // take their defaults; a bundle column not in the list is simply not
                            // read.
                            db.execSQL("INSERT INTO $table ($cols) SELECT $selectCols FROM newdb.$table")
                        }

                        // 语法内容替换后，清掉指向已消失语法条目的孤儿进度
                        if (present.any { it.first == "grammar_points" }) {
                            // Runs only when grammar_points came from the bundle; otherwise that
                            // table was not replaced and every progress row still has its grammar
                            // point.
                            db.execSQL("DELETE FROM guest_grammar_progress WHERE grammar_id NOT IN (SELECT id FROM grammar_points)")
                        }

                        // After COMMIT the user file holds the new content; the stamp is still
                        // only written after the connection is closed.
                        db.execSQL("COMMIT")
                    } catch (e: Exception) {
                        // Rollback is wrapped because it fails when BEGIN itself never ran; the
                        // original exception is rethrown to the caller's runCatching, which logs
                        // it.
                        runCatching { db.execSQL("ROLLBACK") }
                        throw e
                    }
                } finally {
                    // Wrapped in runCatching because the ATTACH may never have succeeded, in which
                    // case DETACH fails.
                    runCatching { db.execSQL("DETACH DATABASE newdb") }
                    db.close()
                }

                // Reached only after a successful commit, so a failed refresh is retried on the
                // next launch.
                prefs.edit().putString(KEY_WORD_DB_HASH, bundledHash).apply()
                println("[word-db] content refreshed to bundle $bundledHash")
            } finally {
                // The temp copy is always removed, whether the refresh succeeded or threw.
                tmp.delete()
            }
        }

        // 先复制到同目录 .tmp，再 renameTo 到目标位置；失败时删除 .tmp 并抛异常。
        private fun copyDatabaseFromAssets(context: PlatformContext, dbFile: File) {
            // Creates the database directory when it does not exist yet.
            dbFile.parentFile?.mkdirs()
            val tmp = File(dbFile.parentFile, dbFile.name + ".tmp")
            // outputStream truncates any leftover .tmp, so a partial file from an earlier crash is
            // overwritten rather than appended to.
            context.openBundledAsset(DB_NAME).use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
            // renameTo reports failure by returning false, not by throwing; dbFile only ever
            // appears with a complete copy.
            if (!tmp.renameTo(dbFile)) {
                tmp.delete()
                throw IllegalStateException("无法将 $DB_NAME 移动到 ${dbFile.absolutePath}")
            }
        }

        // 把预构建词库的表结构校正为 Room 期望的形状，并删掉其中的用户态表和旧索引。
        private fun fixPrebuiltSchema(dbPath: String) {
            // Every step runs in one transaction, so on any error the file rolls back to its state
            // before the call and the exception reaches the caller.
            val db = RawSqlite.open(dbPath)
            try {
                db.execSQL("BEGIN")
                // words
                db.execSQL("ALTER TABLE words RENAME TO _old_words")
                db.execSQL("""
                    CREATE TABLE words (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    jlpt_level TEXT NOT NULL, kanji TEXT, kana TEXT NOT NULL,
                    romaji TEXT NOT NULL, primary_meaning TEXT NOT NULL,
                    part_of_speech TEXT NOT NULL, chinese_trap TEXT, memory_hook TEXT,
                    audio_url TEXT, stroke_data TEXT, sort_order INTEGER NOT NULL DEFAULT 0,
                    frequency INTEGER, jlpt_frequency INTEGER)""".trimIndent())
                // SELECT * copies by position, so the prebuilt words table must have exactly these
                // 14 columns in this order or the insert fails and the whole reshape rolls back.
                db.execSQL("INSERT INTO words SELECT * FROM _old_words")
                db.execSQL("DROP TABLE _old_words")
                // word_meanings
                db.execSQL("ALTER TABLE word_meanings RENAME TO _old_wm")
                db.execSQL("""
                    CREATE TABLE word_meanings (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    word_id INTEGER NOT NULL, meaning TEXT NOT NULL, meaning_ja TEXT,
                    part_of_speech TEXT, sort_order INTEGER NOT NULL DEFAULT 0,
                    is_primary INTEGER NOT NULL DEFAULT 0,
                    FOREIGN KEY (word_id) REFERENCES words(id) ON DELETE CASCADE)""".trimIndent())
                // Also positional: the prebuilt word_meanings needs the same 7 columns in this
                // order.
                db.execSQL("INSERT INTO word_meanings SELECT * FROM _old_wm")
                db.execSQL("DROP TABLE _old_wm")
                // word_examples
                db.execSQL("ALTER TABLE word_examples RENAME TO _old_we")
                db.execSQL("""
                    CREATE TABLE word_examples (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    word_id INTEGER NOT NULL, sentence_ja TEXT NOT NULL,
                    sentence_kana TEXT NOT NULL, sentence_zh TEXT NOT NULL,
                    audio_url TEXT, sort_order INTEGER NOT NULL DEFAULT 0,
                    FOREIGN KEY (word_id) REFERENCES words(id) ON DELETE CASCADE)""".trimIndent())
                // Also positional: the prebuilt word_examples needs the same 7 columns in this
                // order.
                db.execSQL("INSERT INTO word_examples SELECT * FROM _old_we")
                db.execSQL("DROP TABLE _old_we")
                // word_packs
                db.execSQL("ALTER TABLE word_packs RENAME TO _old_wp")
                db.execSQL("""
                    CREATE TABLE word_packs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    name TEXT NOT NULL, category TEXT NOT NULL, description TEXT,
                    price_cny REAL, is_free INTEGER NOT NULL DEFAULT 1,
                    word_count INTEGER NOT NULL DEFAULT 0, icon_emoji TEXT)""".trimIndent())
                // Also positional: the prebuilt word_packs needs the same 8 columns in this order.
                db.execSQL("INSERT INTO word_packs SELECT * FROM _old_wp")
                db.execSQL("DROP TABLE _old_wp")
                // word_pack_items
                db.execSQL("ALTER TABLE word_pack_items RENAME TO _old_wpi")
                db.execSQL("""
                    CREATE TABLE word_pack_items (
                    pack_id INTEGER NOT NULL, word_id INTEGER NOT NULL,
                    PRIMARY KEY(pack_id, word_id),
                    FOREIGN KEY (pack_id) REFERENCES word_packs(id) ON DELETE CASCADE,
                    FOREIGN KEY (word_id) REFERENCES words(id) ON DELETE CASCADE)""".trimIndent())
                // Also positional: the prebuilt word_pack_items needs exactly pack_id and word_id,
                // in that order.
                db.execSQL("INSERT INTO word_pack_items SELECT * FROM _old_wpi")
                db.execSQL("DROP TABLE _old_wpi")
                // word_relations
                db.execSQL("ALTER TABLE word_relations RENAME TO _old_wr")
                db.execSQL("""
                    CREATE TABLE word_relations (
                    word_id INTEGER NOT NULL, related_word_id INTEGER NOT NULL,
                    relation_type TEXT NOT NULL, sort_order INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(word_id, related_word_id),
                    FOREIGN KEY (word_id) REFERENCES words(id) ON DELETE CASCADE,
                    FOREIGN KEY (related_word_id) REFERENCES words(id) ON DELETE CASCADE)""".trimIndent())
                // Also positional: the prebuilt word_relations needs these 4 columns in this
                // order.
                db.execSQL("INSERT INTO word_relations SELECT * FROM _old_wr")
                db.execSQL("DROP TABLE _old_wr")
                // word_meta：旧表若已有 same_as_chinese 则保留其值，否则补 0
                val hasMeta = db.prepare("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'word_meta'")
                    .use { it.step() && it.getLong(0) > 0L }
                // Unlike the tables above, word_meta may be absent; then only the empty table is
                // created and nothing is copied.
                if (hasMeta) db.execSQL("ALTER TABLE word_meta RENAME TO _old_meta")
                db.execSQL("""
                    CREATE TABLE word_meta (
                    word_id INTEGER NOT NULL, frequency_rank INTEGER, frequency_source TEXT,
                    verified_status TEXT NOT NULL DEFAULT 'unverified', verified_at TEXT, pitch_accent TEXT,
                    same_as_chinese INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(word_id))""".trimIndent())
                if (hasMeta) {
                    val oldCols = mutableSetOf<String>()
                    db.prepare("PRAGMA table_info(_old_meta)").use { st ->
                        while (st.step()) oldCols.add(st.getText(1))
                    }
                    // Example: an old word_meta without same_as_chinese copies the literal 0 into
                    // every row; one with the column keeps each row's value.
                    val sameExpr = if ("same_as_chinese" in oldCols) "same_as_chinese" else "0"
                    db.execSQL("INSERT INTO word_meta (word_id, frequency_rank, frequency_source, verified_status, verified_at, pitch_accent, same_as_chinese) SELECT word_id, frequency_rank, frequency_source, verified_status, verified_at, pitch_accent, $sameExpr FROM _old_meta")
                    db.execSQL("DROP TABLE _old_meta")
                }
                // word_usage_items：有则按新形状重建并复制数据，无则仅建表。
                val hasUsage = db.prepare("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'word_usage_items'")
                    .use { it.step() && it.getLong(0) > 0L }
                // After the rename the name is free, so the CREATE IF NOT EXISTS below always
                // creates the new layout.
                if (hasUsage) db.execSQL("ALTER TABLE word_usage_items RENAME TO _old_wui")
                db.execSQL("""CREATE TABLE IF NOT EXISTS word_usage_items (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    word_id INTEGER NOT NULL, is_correct INTEGER NOT NULL DEFAULT 0,
                    sentence_ja TEXT NOT NULL, sentence_kana TEXT NOT NULL, sentence_zh TEXT NOT NULL DEFAULT '',
                    error_kind TEXT, explanation TEXT, fix TEXT, sort_order INTEGER NOT NULL DEFAULT 0,
                    FOREIGN KEY (word_id) REFERENCES words(id) ON DELETE CASCADE)""".trimIndent())
                if (hasUsage) {
                    // Named columns let an old table carry extra columns; all ten listed columns
                    // must exist in it.
                    db.execSQL("INSERT INTO word_usage_items (id, word_id, is_correct, sentence_ja, sentence_kana, sentence_zh, error_kind, explanation, fix, sort_order) SELECT id, word_id, is_correct, sentence_ja, sentence_kana, sentence_zh, error_kind, explanation, fix, sort_order FROM _old_wui")
                    db.execSQL("DROP TABLE _old_wui")
                }
                // 语法内容表：RENAME 老表 → 按 GRAMMAR_DDL 建新表 → 按列清单 INSERT → DROP 老表。
                for ((table, cols) in GRAMMAR_CONTENT_COLS) {
                    // The table name is interpolated from the constant GRAMMAR_CONTENT_COLS keys.
                    val has = db.prepare("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = '$table'")
                        .use { it.step() && it.getLong(0) > 0L }
                    if (has) db.execSQL("ALTER TABLE $table RENAME TO _old_$table")
                    (GRAMMAR_DDL[table] ?: emptyList()).forEach { db.execSQL(it) }
                    if (has) {
                        // Copies only the listed columns by name, so extra old columns are
                        // discarded, while a listed column missing from the old table makes the
                        // reshape fail and roll back.
                        db.execSQL("INSERT INTO $table ($cols) SELECT $cols FROM _old_$table")
                        db.execSQL("DROP TABLE _old_$table")
                    }
                }
                // 删除内置库中可能带有的用户态表。
                listOf("guest_word_progress", "guest_daily_stats", "guest_study_sessions", "word_lists",
                    "word_list_items", "daily_mission_completions", "schema_version", "grdb_migrations",
                    "memory_units", "review_log", "error_interventions", "exposure_log", "custom_words",
                    "guest_grammar_progress", "guest_phrase_progress").forEach {
                    // User tables never come from the asset: on first run the learner starts
                    // empty, and during a refresh the attached copy has no user rows to read.
                    db.execSQL("DROP TABLE IF EXISTS $it")
                }
                // 删除内置库中可能带有的旧命名索引。
                listOf(
                    "idx_words_jlpt_level", "idx_words_kana", "idx_words_kanji", "idx_words_level_sort",
                    "idx_word_usage_items_word",
                    "idx_guest_word_progress_review", "idx_guest_daily_stats_date", "idx_guest_daily_stats_checkin",
                    "idx_guest_study_sessions_started_at", "idx_guest_study_sessions_mode",
                    "idx_grammar_points_level", "idx_grammar_examples_gid", "idx_grammar_progress_due",
                ).forEach { db.execSQL("DROP INDEX IF EXISTS $it") }
                // 建立 Room 实体声明的内容表索引。
                db.execSQL("CREATE INDEX IF NOT EXISTS index_words_jlpt_level ON words(jlpt_level)")
                // Room's default index naming is index_<table>_<columns>, which these names
                // follow, unlike the idx_ names dropped above.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_words_kana ON words(kana)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_words_kanji ON words(kanji)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_words_jlpt_level_sort_order ON words(jlpt_level, sort_order)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_word_meanings_word_id ON word_meanings(word_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_word_examples_word_id ON word_examples(word_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_word_relations_related_word_id ON word_relations(related_word_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_word_pack_items_word_id ON word_pack_items(word_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_word_usage_items_word_id ON word_usage_items(word_id)")
                // Indexes, dropped tables and rebuilt tables all become visible together here.
                db.execSQL("COMMIT")
            } catch (e: Exception) {
                runCatching { db.execSQL("ROLLBACK") }
                throw e
            } finally {
                // Closed in every case, so the file is free before Room or the refresh opens it
                // again.
                db.close()
            }
        }

        /**
         * Called from migrations and from createUserTablesIfNeeded; every statement is IF NOT
         * EXISTS or guarded, so repeated calls change nothing.
         */
        private fun SQLiteConnection.createReviewLogTablesIfNeeded() {
            execSQL("""
                CREATE TABLE IF NOT EXISTS memory_units (
                    id TEXT NOT NULL,
                    content_type TEXT NOT NULL DEFAULT 'word',
                    content_id INTEGER NOT NULL,
                    dimension TEXT NOT NULL,
                    is_active INTEGER NOT NULL,
                    created_at TEXT NOT NULL,
                    deactivated_at TEXT,
                    revision INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(id)
                )
            """.trimIndent())
            // Run between the two tables: on a fresh database memory_units already has
            // content_type and this only adds the wider unique index, and the review_log column
            // step is skipped because that table does not exist yet and is created with the column
            // below.
            addContentType()
            execSQL("""
                CREATE TABLE IF NOT EXISTS review_log (
                    uuid TEXT NOT NULL,
                    user_id TEXT,
                    device_id TEXT NOT NULL,
                    platform TEXT NOT NULL,
                    client_seq INTEGER NOT NULL,
                    memory_unit_id TEXT NOT NULL,
                    content_type TEXT NOT NULL DEFAULT 'word',
                    content_id INTEGER NOT NULL,
                    dimension TEXT NOT NULL,
                    session_id TEXT,
                    client_occurred_at TEXT NOT NULL,
                    server_received_at TEXT,
                    question_type TEXT NOT NULL,
                    prompt_ref TEXT,
                    user_answer TEXT,
                    correct_answer TEXT,
                    verdict TEXT NOT NULL,
                    raw_rating INTEGER NOT NULL,
                    normalized_rating INTEGER NOT NULL,
                    surface TEXT NOT NULL,
                    latency_ms INTEGER,
                    hint_used INTEGER NOT NULL,
                    state_before TEXT,
                    state_after TEXT,
                    app_version TEXT NOT NULL,
                    scheduler_version TEXT NOT NULL,
                    grading_version TEXT NOT NULL,
                    experiment_id TEXT,
                    variant TEXT,
                    error_type TEXT,
                    synced_at TEXT,
                    PRIMARY KEY(uuid)
                )
            """.trimIndent())
            // Lets the per-unit history be read in time order without a sort.
            execSQL("""
                CREATE INDEX IF NOT EXISTS index_review_log_memory_unit_id_client_occurred_at
                ON review_log(memory_unit_id, client_occurred_at)
            """.trimIndent())
            // Lets rows not yet synced (synced_at NULL) be found by index.
            execSQL("""
                CREATE INDEX IF NOT EXISTS index_review_log_synced_at
                ON review_log(synced_at)
            """.trimIndent())
        }

        /**
         * Does nothing when the table is absent, so callers can run it before the table is
         * created; the table name and type text go into the SQL as given.
         */
        private fun SQLiteConnection.addColumnIfMissing(table: String, column: String, type: String) {
            // 表不存在时跳过。
            val tableExists = prepare("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1").use { st ->
                st.bindText(1, table)
                // step() returns true only if the query produced a row, which here means the table
                // exists.
                st.step()
            }
            if (!tableExists) return
            val exists = prepare("PRAGMA table_info($table)").use { st ->
                var found = false
                while (st.step()) {
                    // Field 1 of each table_info row is the column name; the comparison is exact
                    // and case-sensitive.
                    if (st.getText(1) == column) {
                        found = true
                        break
                    }
                }
                found
            }
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null DEFAULT is given, which
            // is why every NOT NULL column added in this file carries one.
            if (!exists) execSQL("ALTER TABLE $table ADD COLUMN $column $type")
        }

        /**
         * Runs on every open through the Room callback and in early migrations, so each statement
         * must be harmless to repeat.
         */
        private fun SQLiteConnection.createUserTablesIfNeeded() {
            createPhraseProgress(this)
            execSQL("""
                CREATE TABLE IF NOT EXISTS guest_word_progress (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    word_id INTEGER NOT NULL,
                    status TEXT NOT NULL,
                    ease_factor REAL NOT NULL,
                    interval_days INTEGER NOT NULL,
                    repetitions INTEGER NOT NULL,
                    next_review_at TEXT,
                    correct_count INTEGER NOT NULL,
                    incorrect_count INTEGER NOT NULL,
                    is_favorite INTEGER NOT NULL,
                    note TEXT,
                    last_reviewed_at TEXT,
                    avg_response_ms INTEGER,
                    difficulty_score REAL,
                    last_mode TEXT,
                    stability REAL,
                    difficulty REAL
                )
            """.trimIndent())
            // Called before guest_daily_stats is created: an older existing table gets the column,
            // while an absent one is skipped and then created with it below.
            addColumnIfMissing("guest_daily_stats", "study_seconds", "INTEGER NOT NULL DEFAULT 0")
            // Older guest_word_progress tables created before these columns existed get them here;
            // the CREATE above only affects databases without the table.
            addColumnIfMissing("guest_word_progress", "stability", "REAL")
            addColumnIfMissing("guest_word_progress", "difficulty", "REAL")
            // Unique on word_id, so each word has at most one progress row; a second insert for
            // the same word fails unless the caller replaces or ignores it.
            execSQL("""
                CREATE UNIQUE INDEX IF NOT EXISTS index_guest_word_progress_word_id
                ON guest_word_progress(word_id)
            """.trimIndent())
            // Composite index on (next_review_at, status) for finding due rows.
            execSQL("""
                CREATE INDEX IF NOT EXISTS index_guest_word_progress_next_review_at_status
                ON guest_word_progress(next_review_at, status)
            """.trimIndent())

            execSQL("""
                CREATE TABLE IF NOT EXISTS guest_daily_stats (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    date TEXT NOT NULL,
                    checked_in INTEGER NOT NULL,
                    words_learned INTEGER NOT NULL,
                    words_reviewed INTEGER NOT NULL,
                    study_minutes INTEGER NOT NULL,
                    study_seconds INTEGER NOT NULL DEFAULT 0
                )
            """.trimIndent())
            // Unique on date: one stats row per day.
            execSQL("""
                CREATE UNIQUE INDEX IF NOT EXISTS index_guest_daily_stats_date
                ON guest_daily_stats(date)
            """.trimIndent())
            execSQL("""
                CREATE INDEX IF NOT EXISTS index_guest_daily_stats_checked_in_date
                ON guest_daily_stats(checked_in, date)
            """.trimIndent())

            // Not a Room entity; keyed by date, so it holds at most one count per day.
            execSQL("""
                CREATE TABLE IF NOT EXISTS guest_rep_stats (
                    date TEXT PRIMARY KEY NOT NULL,
                    reps_count INTEGER NOT NULL
                )
            """.trimIndent())

            execSQL("""
                CREATE TABLE IF NOT EXISTS guest_study_sessions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    session_id TEXT NOT NULL,
                    mode TEXT NOT NULL,
                    jlpt_level TEXT,
                    words_studied INTEGER NOT NULL,
                    correct_count INTEGER NOT NULL,
                    incorrect_count INTEGER NOT NULL,
                    duration_seconds INTEGER NOT NULL,
                    started_at TEXT NOT NULL,
                    ended_at TEXT NOT NULL
                )
            """.trimIndent())
            execSQL("""
                CREATE INDEX IF NOT EXISTS index_guest_study_sessions_started_at
                ON guest_study_sessions(started_at)
            """.trimIndent())
            execSQL("""
                CREATE INDEX IF NOT EXISTS index_guest_study_sessions_mode
                ON guest_study_sessions(mode)
            """.trimIndent())

            // uuid, updated_at, deleted_at, source and synced_at are also added to older tables by
            // createLearningEngineTablesIfNeeded, which fills missing uuids.
            execSQL("""
                CREATE TABLE IF NOT EXISTS word_lists (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    name TEXT NOT NULL,
                    icon TEXT,
                    sort_order INTEGER NOT NULL,
                    created_at TEXT NOT NULL,
                    uuid TEXT,
                    updated_at TEXT,
                    deleted_at TEXT,
                    source TEXT,
                    synced_at TEXT
                )
            """.trimIndent())
            // ON DELETE CASCADE removes a list's items with the list, but only when foreign keys
            // are enabled on the connection.
            execSQL("""
                CREATE TABLE IF NOT EXISTS word_list_items (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    list_id INTEGER NOT NULL,
                    word_id INTEGER NOT NULL,
                    added_at TEXT NOT NULL,
                    updated_at TEXT,
                    deleted_at TEXT,
                    FOREIGN KEY (list_id) REFERENCES word_lists(id) ON DELETE CASCADE
                )
            """.trimIndent())
            execSQL("""
                CREATE INDEX IF NOT EXISTS index_word_list_items_list_id
                ON word_list_items(list_id)
            """.trimIndent())
            // A word can appear at most once in a given list.
            execSQL("""
                CREATE UNIQUE INDEX IF NOT EXISTS index_word_list_items_list_id_word_id
                ON word_list_items(list_id, word_id)
            """.trimIndent())

            execSQL("""
                CREATE TABLE IF NOT EXISTS daily_mission_completions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    date TEXT NOT NULL,
                    mission_id TEXT NOT NULL,
                    completed_at TEXT NOT NULL
                )
            """.trimIndent())
            // Each mission is recorded complete at most once per date.
            execSQL("""
                CREATE UNIQUE INDEX IF NOT EXISTS index_daily_mission_completions_date_mission_id
                ON daily_mission_completions(date, mission_id)
            """.trimIndent())

            // Called last so guest_word_progress and word_lists, whose columns
            // createLearningEngineTablesIfNeeded extends and backfills, already exist.
            createReviewLogTablesIfNeeded()
            createLearningEngineTablesIfNeeded()
            createGrammarTablesIfNeeded()
        }

        /**
         * Runs every GRAMMAR_DDL statement in map order; each table's CREATE comes before its
         * index statements, so the indexes always have a table to attach to.
         */
        private fun SQLiteConnection.createGrammarTablesIfNeeded() {
            for (indexed in GRAMMAR_DDL.values) {
                indexed.forEach { execSQL(it) }
            }
        }

        // 短语进度表及 analytics_events 表（均为 IF NOT EXISTS）。
        private fun createPhraseProgress(db: SQLiteConnection) {
            // A plain function taking the connection; MIGRATION_10_11 and createUserTablesIfNeeded
            // both call it.
            db.execSQL("""CREATE TABLE IF NOT EXISTS analytics_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT, event_type TEXT NOT NULL,
                properties TEXT, created_at TEXT NOT NULL)""".trimIndent())
            db.execSQL("""CREATE TABLE IF NOT EXISTS guest_phrase_progress (
                phrase_id INTEGER NOT NULL PRIMARY KEY,
                status TEXT NOT NULL DEFAULT 'new', ease_factor REAL NOT NULL DEFAULT 2.5,
                interval_days INTEGER NOT NULL DEFAULT 0, repetitions INTEGER NOT NULL DEFAULT 0,
                stability REAL, difficulty REAL, lapses INTEGER NOT NULL DEFAULT 0,
                last_reviewed_at TEXT, next_review_at TEXT, created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL, synced_at TEXT)""".trimIndent())
            // Index on next_review_at for due-date lookups.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_phrase_progress_due ON guest_phrase_progress(next_review_at)")
        }

        // 按 GRAMMAR_DDL 把表重建为 Room 形状并保留数据：
        // 改名旧表 → 建新表 → 按 cols 复制 → 删旧表 → 再执行一次 DDL 补建索引。
        private fun SQLiteConnection.rebuildToRoomShape(table: String, cols: String) {
            // The table name goes into the query text directly; callers pass only
            // LESSON_CONTENT_COLS keys.
            val exists = prepare("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = '$table'")
                .use { it.step() && it.getLong(0) > 0L }
            // A missing table is just created from GRAMMAR_DDL, with no copy and no drop.
            if (exists) execSQL("ALTER TABLE $table RENAME TO _old_$table")
            (GRAMMAR_DDL[table] ?: emptyList()).forEach { execSQL(it) }
            if (exists) {
                // The column list names the same columns on both sides, so an old table with extra
                // columns or a different order copies correctly, while a listed column it lacks
                // makes the statement fail.
                execSQL("INSERT INTO $table ($cols) SELECT $cols FROM _old_$table")
                // The DDL runs a second time after this drop because a same-named index still
                // attached to the renamed table makes the first CREATE INDEX IF NOT EXISTS a
                // no-op; dropping the old table removes that index, and the second pass builds it
                // on the new table.
                execSQL("DROP TABLE _old_$table")
                (GRAMMAR_DDL[table] ?: emptyList()).forEach { execSQL(it) }
            }
        }

        // memory_units / review_log 加 content_type 列（默认 'word'，空值回填为 word）；
        // memory_units 的唯一索引由 (content_id, dimension) 换成 (content_type, content_id, dimension)。
        private fun SQLiteConnection.addContentType() {
            // Default 'word' means every existing unit counts as a word unit once the column is
            // added.
            addColumnIfMissing("memory_units", "content_type", "TEXT NOT NULL DEFAULT 'word'")
            // Catches rows where the column exists but holds NULL or an empty string.
            execSQL("UPDATE memory_units SET content_type = 'word' WHERE content_type IS NULL OR content_type = ''")
            // The old unique index must go first: under (content_id, dimension), word 12
            // 'recognition' and a row with another content_type for id 12 'recognition' would
            // collide; under the new index they are distinct.
            execSQL("DROP INDEX IF EXISTS index_memory_units_content_id_dimension")
            execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_memory_units_content_type_content_id_dimension ON memory_units(content_type, content_id, dimension)")
            // Skipped when review_log does not exist yet; its CREATE statement already includes
            // the column.
            addColumnIfMissing("review_log", "content_type", "TEXT NOT NULL DEFAULT 'word'")
        }

        /**
         * Shared by MIGRATION_3_4 through MIGRATION_5_6, createUserTablesIfNeeded and the content
         * refresh, so every step must stay repeatable.
         */
        private fun SQLiteConnection.createLearningEngineTablesIfNeeded() {
            execSQL("""
                CREATE TABLE IF NOT EXISTS word_usage_items (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    word_id INTEGER NOT NULL, is_correct INTEGER NOT NULL DEFAULT 0,
                    sentence_ja TEXT NOT NULL, sentence_kana TEXT NOT NULL, sentence_zh TEXT NOT NULL DEFAULT '',
                    error_kind TEXT, explanation TEXT, fix TEXT, sort_order INTEGER NOT NULL DEFAULT 0,
                    FOREIGN KEY (word_id) REFERENCES words(id) ON DELETE CASCADE)
            """.trimIndent())
            // Index on word_id for fetching a word's usage items.
            execSQL("CREATE INDEX IF NOT EXISTS index_word_usage_items_word_id ON word_usage_items(word_id)")

            // verified_status has no default here, while the layout built in fixPrebuiltSchema
            // gives it 'unverified'; the content refresh fills it from the bundle either way.
            execSQL(
                """
                CREATE TABLE IF NOT EXISTS word_meta (
                    word_id INTEGER NOT NULL,
                    frequency_rank INTEGER,
                    frequency_source TEXT,
                    verified_status TEXT NOT NULL,
                    verified_at TEXT,
                    pitch_accent TEXT,
                    same_as_chinese INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(word_id)
                )
                """.trimIndent()
            )
            // 旧库 word_meta 可能缺 same_as_chinese，缺则补列
            val metaCols = mutableSetOf<String>()
            // CREATE TABLE IF NOT EXISTS leaves an existing table's columns as they are, so the
            // column has to be checked and added separately.
            prepare("PRAGMA table_info(word_meta)").use { st -> while (st.step()) metaCols.add(st.getText(1)) }
            if ("same_as_chinese" !in metaCols) {
                execSQL("ALTER TABLE word_meta ADD COLUMN same_as_chinese INTEGER NOT NULL DEFAULT 0")
            }

            // Keyed by a text uuid rather than an autoincrement id.
            execSQL("""
                CREATE TABLE IF NOT EXISTS error_interventions (
                    uuid TEXT NOT NULL,
                    word_id INTEGER NOT NULL,
                    confusable_word_id INTEGER,
                    error_type TEXT NOT NULL,
                    due_date TEXT NOT NULL,
                    status TEXT NOT NULL,
                    attempts INTEGER NOT NULL,
                    created_at TEXT NOT NULL,
                    resolved_at TEXT,
                    updated_at TEXT NOT NULL,
                    synced_at TEXT,
                    PRIMARY KEY(uuid)
                )
            """.trimIndent())
            // Composite index on (status, due_date) for selecting interventions by status and due
            // date.
            execSQL("""
                CREATE INDEX IF NOT EXISTS index_error_interventions_status_due_date
                ON error_interventions(status, due_date)
            """.trimIndent())

            // Rows are keyed by a text uuid, and synced_at marks which ones have been sent.
            execSQL("""
                CREATE TABLE IF NOT EXISTS exposure_log (
                    uuid TEXT NOT NULL,
                    experiment_id TEXT NOT NULL,
                    variant TEXT NOT NULL,
                    occurred_at TEXT NOT NULL,
                    context TEXT,
                    synced_at TEXT,
                    PRIMARY KEY(uuid)
                )
            """.trimIndent())
            // Index on synced_at, for finding rows not yet sent.
            execSQL("CREATE INDEX IF NOT EXISTS index_exposure_log_synced_at ON exposure_log(synced_at)")

            // Holds entries the learner adds; the content refresh neither reads nor clears this
            // table.
            execSQL("""
                CREATE TABLE IF NOT EXISTS custom_words (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    surface TEXT NOT NULL,
                    reading TEXT,
                    meaning TEXT,
                    note TEXT,
                    source TEXT,
                    created_at TEXT NOT NULL
                )
            """.trimIndent())

            // Brings word_lists and word_list_items created with older layouts up to the current
            // columns; each call is skipped when its table is absent.
            addColumnIfMissing("word_lists", "uuid", "TEXT")
            addColumnIfMissing("word_lists", "updated_at", "TEXT")
            addColumnIfMissing("word_lists", "deleted_at", "TEXT")
            addColumnIfMissing("word_lists", "source", "TEXT")
            addColumnIfMissing("word_lists", "synced_at", "TEXT")
            addColumnIfMissing("word_list_items", "updated_at", "TEXT")
            addColumnIfMissing("word_list_items", "deleted_at", "TEXT")
            // Existing units start at revision 0.
            addColumnIfMissing("memory_units", "revision", "INTEGER NOT NULL DEFAULT 0")

            // Ids are collected and the statement closed before the updates run, as in
            // MIGRATION_2_3.
            val nullUuidIds = mutableListOf<Long>()
            prepare("SELECT id FROM word_lists WHERE uuid IS NULL").use { st ->
                while (st.step()) nullUuidIds.add(st.getLong(0))
            }
            // Each list gets its own random UUID, and updated_at takes created_at only where it is
            // still NULL; once every uuid is set, later calls find no rows and update nothing.
            for (id in nullUuidIds) {
                execSQL(
                    "UPDATE word_lists SET uuid = '${UUID.randomUUID()}', " +
                        "updated_at = COALESCE(updated_at, created_at) WHERE id = $id"
                )
            }
        }
    }
}
