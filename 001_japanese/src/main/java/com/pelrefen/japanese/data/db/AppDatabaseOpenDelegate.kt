/*
 * Describes the complete SQLite schema of the app's Room database and handles the three points
 * where Room needs it: building every table and index on an empty or wiped file, preparing each
 * connection as it opens, and checking after creation or migration that the file on disk matches
 * what the entity classes expect. Room calls createAllTables on a new file or after dropAllTables,
 * onOpen for every connection, onPreMigrate before migrations and onValidateSchema afterwards. The
 * DDL strings, the TableInfo expectations and the identity hash must all describe the same schema,
 * or opening fails. The only state held is the AppDatabase_Impl reference used for invalidation
 * tracking.
 */
package com.pelrefen.japanese.data.db

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/**
 * Passes schema version 15 and two identity hashes to RoomOpenDelegate. Room compares the first
 * hash with the one stored in room_master_table, which lets it notice a schema that changed
 * without a version bump. The first string here must stay equal to the literal that
 * createAllTables writes into that table. The database reference is kept only so that onOpen can
 * give each connection to the invalidation tracker.
 */
internal class AppDatabaseOpenDelegate(private val database: AppDatabase_Impl) :
    RoomOpenDelegate(
        15,
        "f8592f112fbefafbca5045072a2f9074",
        "7506e2e878da41de24b454e728ca8cc3",
    ) {
    /**
     * Builds every table, every index and the master row on a new database. Each statement uses IF
     * NOT EXISTS, so rerunning this on a file that already holds some of these objects adds only
     * the missing ones. A table that already exists keeps its old columns even if its DDL here has
     * changed, and onValidateSchema then reports the difference. SQLite checks foreign keys only
     * when rows are written, so the order of these statements is not what makes the REFERENCES
     * clauses valid.
     */
    override fun createAllTables(connection: SQLiteConnection) {
        // Root vocabulary table that most word tables point at. id is an INTEGER PRIMARY KEY and
        // therefore aliases the rowid. With AUTOINCREMENT, an id freed by deletion is never handed
        // out again, so an id still held in a progress or log row cannot start to name a different
        // word. kanji may be NULL, but kana, romaji and primary_meaning may not, so a word without
        // kanji still has a reading. jlpt_level is stored as TEXT in this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `words` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jlpt_level` TEXT NOT NULL, `kanji` TEXT, `kana` TEXT NOT NULL, `romaji` TEXT NOT NULL, `primary_meaning` TEXT NOT NULL, `part_of_speech` TEXT NOT NULL, `chinese_trap` TEXT, `memory_hook` TEXT, `audio_url` TEXT, `stroke_data` TEXT, `sort_order` INTEGER NOT NULL, `frequency` INTEGER, `jlpt_frequency` INTEGER)")
        // Index for filtering words by jlpt_level alone. Validation expects it under exactly this
        // name, alongside the composite index that also starts with jlpt_level.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_words_jlpt_level` ON `words` (`jlpt_level`)")
        // Non-unique index, so several words may share one kana reading, and a lookup by kana can
        // return more than one row.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_words_kana` ON `words` (`kana`)")
        // kanji is nullable, and SQLite also stores NULL entries in an ordinary index, so words
        // without kanji are indexed too. The index is not unique, so words that share a spelling
        // are allowed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_words_kanji` ON `words` (`kanji`)")
        // Ordered by level and then sort_order, so a query such as WHERE jlpt_level = ? ORDER BY
        // sort_order reads rows in order from the index without a separate sort. Swapping the two
        // columns would lose that benefit and would also fail the index comparison in
        // onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_words_jlpt_level_sort_order` ON `words` (`jlpt_level`, `sort_order`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `word_meanings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `word_id` INTEGER NOT NULL, `meaning` TEXT NOT NULL, `meaning_ja` TEXT, `part_of_speech` TEXT, `sort_order` INTEGER NOT NULL, `is_primary` INTEGER NOT NULL, FOREIGN KEY(`word_id`) REFERENCES `words`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // SQLite does not index foreign-key columns on its own. This index keeps both the per-word
        // meaning lookup and the child scan run by a cascading delete of a word from reading the
        // whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_word_meanings_word_id` ON `word_meanings` (`word_id`)")
        // Example sentences for each word. The Japanese, kana and Chinese texts are all required,
        // and audio_url is optional. Rows are removed with their word through the same cascade
        // that word_meanings uses.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `word_examples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `word_id` INTEGER NOT NULL, `sentence_ja` TEXT NOT NULL, `sentence_kana` TEXT NOT NULL, `sentence_zh` TEXT NOT NULL, `audio_url` TEXT, `sort_order` INTEGER NOT NULL, FOREIGN KEY(`word_id`) REFERENCES `words`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Serves fetching a word's examples and the cascade from words, in the same way as the
        // meanings index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_word_examples_word_id` ON `word_examples` (`word_id`)")
        // Directed link between two words, keyed by the pair (word_id, related_word_id). The same
        // ordered pair can therefore hold only one relation_type, and A→B and B→A are separate
        // rows. Both ends reference words with ON DELETE CASCADE, so deleting either word removes
        // the link. There is no surrogate id; the pair itself is the row's identity.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `word_relations` (`word_id` INTEGER NOT NULL, `related_word_id` INTEGER NOT NULL, `relation_type` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`word_id`, `related_word_id`), FOREIGN KEY(`word_id`) REFERENCES `words`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`related_word_id`) REFERENCES `words`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // word_id already leads the primary key's automatic index, so only related_word_id needs
        // its own index. It is used when looking up which words point at a given word, and when
        // the cascade from deleting that word runs.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_word_relations_related_word_id` ON `word_relations` (`related_word_id`)")
        // Pack headers. word_count is a stored NOT NULL number and is not computed from
        // word_pack_items, so whatever writes pack items has to keep it in step. price_cny is a
        // nullable REAL that is independent of the NOT NULL is_free column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `word_packs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `description` TEXT, `price_cny` REAL, `is_free` INTEGER NOT NULL, `word_count` INTEGER NOT NULL, `icon_emoji` TEXT)")
        // Join between packs and words keyed by (pack_id, word_id), so a word appears at most once
        // in a pack, and inserting the same pair twice violates the primary key. Deleting either
        // the pack or the word cascades and removes the membership row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `word_pack_items` (`pack_id` INTEGER NOT NULL, `word_id` INTEGER NOT NULL, PRIMARY KEY(`pack_id`, `word_id`), FOREIGN KEY(`pack_id`) REFERENCES `word_packs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`word_id`) REFERENCES `words`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Covers lookups from a word to its packs and the cascade from words. Lookups by pack use
        // the primary key, which starts with pack_id.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_word_pack_items_word_id` ON `word_pack_items` (`word_id`)")
        // Per-word learning state for the local user. A row carries ease_factor, interval_days and
        // repetitions as well as the nullable stability and difficulty columns, so it can hold
        // either set of scheduling values. word_id has no foreign key to words, so deleting a word
        // leaves its progress row in place. Timestamps such as next_review_at are TEXT, so range
        // queries and ORDER BY compare strings, and they follow time order only when every writer
        // uses one fixed-width format.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `guest_word_progress` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `word_id` INTEGER NOT NULL, `status` TEXT NOT NULL, `ease_factor` REAL NOT NULL, `interval_days` INTEGER NOT NULL, `repetitions` INTEGER NOT NULL, `next_review_at` TEXT, `correct_count` INTEGER NOT NULL, `incorrect_count` INTEGER NOT NULL, `is_favorite` INTEGER NOT NULL, `note` TEXT, `note_updated_at` TEXT, `favorite_updated_at` TEXT, `last_reviewed_at` TEXT, `avg_response_ms` INTEGER, `difficulty_score` REAL, `last_mode` TEXT, `stability` REAL, `difficulty` REAL, `self_assessed` INTEGER NOT NULL, `total_reps` INTEGER NOT NULL)")
        // UNIQUE on word_id limits each word to one progress row. A second insert for the same
        // word fails unless the insert uses a conflict strategy. REPLACE, for example, deletes the
        // old row and inserts the new one, which gets a fresh AUTOINCREMENT id if none is
        // supplied.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_guest_word_progress_word_id` ON `guest_word_progress` (`word_id`)")
        // Ordered by next_review_at first, so a due-items query such as next_review_at <= ? can
        // scan a range and read status from the index entry rather than the table row. In this
        // ordering SQLite places rows with a NULL next_review_at before any text value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_guest_word_progress_next_review_at_status` ON `guest_word_progress` (`next_review_at`, `status`)")
        // One row of counters per date string. study_minutes and study_seconds are independent NOT
        // NULL columns, and nothing in the schema ties one to the other, so readers have to know
        // which of the two a writer updated.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `guest_daily_stats` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT NOT NULL, `checked_in` INTEGER NOT NULL, `words_learned` INTEGER NOT NULL, `words_reviewed` INTEGER NOT NULL, `study_minutes` INTEGER NOT NULL, `study_seconds` INTEGER NOT NULL, `grammar_learned` INTEGER NOT NULL, `grammar_reviewed` INTEGER NOT NULL, `conjugation_reps` INTEGER NOT NULL)")
        // UNIQUE on date allows each date string only once, so daily counters must be updated in
        // place or upserted; a plain insert for a date that already has a row fails. The same day
        // written in two different string formats would be accepted as two dates.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_guest_daily_stats_date` ON `guest_daily_stats` (`date`)")
        // Starting with checked_in means a query restricted to one checked_in value can walk the
        // matching dates in order without scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_guest_daily_stats_checked_in_date` ON `guest_daily_stats` (`checked_in`, `date`)")
        // One row per session, with counts and a duration. session_id is TEXT and is not unique,
        // so the AUTOINCREMENT id is the only guaranteed row identity. jlpt_level is nullable, so
        // a session does not need to be tied to a level.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `guest_study_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` TEXT NOT NULL, `mode` TEXT NOT NULL, `jlpt_level` TEXT, `words_studied` INTEGER NOT NULL, `correct_count` INTEGER NOT NULL, `incorrect_count` INTEGER NOT NULL, `duration_seconds` INTEGER NOT NULL, `started_at` TEXT NOT NULL, `ended_at` TEXT NOT NULL)")
        // Supports ordering sessions and filtering them by a started_at range. As with the other
        // TEXT timestamps, this ordering is string ordering.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_guest_study_sessions_started_at` ON `guest_study_sessions` (`started_at`)")
        // Supports grouping or filtering sessions by mode. The index is non-unique because many
        // sessions share a mode.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_guest_study_sessions_mode` ON `guest_study_sessions` (`mode`)")
        // Word lists. The AUTOINCREMENT id is the local key. uuid is a separate nullable TEXT
        // column with no index and no uniqueness, so two rows may carry the same uuid and a lookup
        // by uuid scans the table. Setting deleted_at does not remove the row, so a list marked
        // that way still exists and still owns its items.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `word_lists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `icon` TEXT, `sort_order` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `uuid` TEXT, `updated_at` TEXT, `deleted_at` TEXT, `source` TEXT, `synced_at` TEXT)")
        // Membership of words in lists. Only list_id has a foreign key: deleting a list row
        // cascades to its items. word_id is not constrained, so an item can name a word that no
        // longer exists. Each item also has its own deleted_at, independent of the list's.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `word_list_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `list_id` INTEGER NOT NULL, `word_id` INTEGER NOT NULL, `added_at` TEXT NOT NULL, `updated_at` TEXT, `deleted_at` TEXT, FOREIGN KEY(`list_id`) REFERENCES `word_lists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Single-column index on list_id, used by the foreign key when a list is deleted and by
        // per-list queries. Validation expects it in addition to the composite unique index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_word_list_items_list_id` ON `word_list_items` (`list_id`)")
        // UNIQUE on (list_id, word_id) stops a word from being added to the same list twice. A row
        // with deleted_at set still occupies its pair, so re-adding a word whose item was only
        // marked deleted conflicts unless the existing row is updated instead.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_word_list_items_list_id_word_id` ON `word_list_items` (`list_id`, `word_id`)")
        // Records when a mission was completed on a given date. The AUTOINCREMENT id is only a
        // surrogate row key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_mission_completions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT NOT NULL, `mission_id` TEXT NOT NULL, `completed_at` TEXT NOT NULL)")
        // UNIQUE on (date, mission_id) allows each mission to be recorded once per date. A repeat
        // insert for the same date fails, or is skipped under an IGNORE strategy. The same mission
        // on a different date is a new row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_daily_mission_completions_date_mission_id` ON `daily_mission_completions` (`date`, `mission_id`)")
        // Units keyed by a caller-supplied TEXT id rather than a rowid alias. The NOT NULL on id
        // matters here, because SQLite otherwise accepts NULL in a non-integer primary key of an
        // ordinary table. A unit refers to its content through content_type plus content_id with
        // no foreign key, so it can point at rows of different tables. revision defaults to 0, so
        // an insert that omits it starts at zero.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_units` (`id` TEXT NOT NULL, `content_type` TEXT NOT NULL, `content_id` INTEGER NOT NULL, `dimension` TEXT NOT NULL, `is_active` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `deactivated_at` TEXT, `revision` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Allows at most one unit for each (content_type, content_id, dimension) combination; for
        // example, a second unit with content_id 7 and the same type and dimension fails.
        // is_active is not part of the key, so a deactivated unit still blocks a new unit with the
        // same combination.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_memory_units_content_type_content_id_dimension` ON `memory_units` (`content_type`, `content_id`, `dimension`)")
        // One row per graded answer, keyed by a client-made TEXT uuid, so inserting the same event
        // twice collides rather than duplicating it. Each row copies content_type, content_id and
        // dimension next to memory_unit_id, and there is no foreign key to memory_units, so log
        // rows outlive their unit. client_seq has no index and no uniqueness. scheduler_applied
        // defaults to 1, so a row inserted without it reads back as 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `review_log` (`uuid` TEXT NOT NULL, `user_id` TEXT, `device_id` TEXT NOT NULL, `platform` TEXT NOT NULL, `client_seq` INTEGER NOT NULL, `memory_unit_id` TEXT NOT NULL, `content_type` TEXT NOT NULL, `content_id` INTEGER NOT NULL, `dimension` TEXT NOT NULL, `session_id` TEXT, `client_occurred_at` TEXT NOT NULL, `server_received_at` TEXT, `question_type` TEXT NOT NULL, `prompt_ref` TEXT, `user_answer` TEXT, `correct_answer` TEXT, `verdict` TEXT NOT NULL, `raw_rating` INTEGER NOT NULL, `normalized_rating` INTEGER NOT NULL, `surface` TEXT NOT NULL, `latency_ms` INTEGER, `hint_used` INTEGER NOT NULL, `state_before` TEXT, `state_after` TEXT, `app_version` TEXT NOT NULL, `scheduler_version` TEXT NOT NULL, `grading_version` TEXT NOT NULL, `experiment_id` TEXT, `variant` TEXT, `error_type` TEXT, `synced_at` TEXT, `scheduler_applied` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`uuid`))")
        // Serves per-unit history in time order: WHERE memory_unit_id = ? ORDER BY
        // client_occurred_at is read straight from this index. client_occurred_at is TEXT, so this
        // order equals time order only with a consistent fixed-width timestamp format.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_review_log_memory_unit_id_client_occurred_at` ON `review_log` (`memory_unit_id`, `client_occurred_at`)")
        // SQLite indexes NULL values, so both synced_at IS NULL and range conditions on synced_at
        // can use this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_review_log_synced_at` ON `review_log` (`synced_at`)")
        // One metadata row per word, keyed directly by word_id. A single INTEGER primary key
        // aliases the rowid. There is no foreign key to words, so metadata rows are not removed
        // with their word and may exist for ids that are not in words.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `word_meta` (`word_id` INTEGER NOT NULL, `frequency_rank` INTEGER, `frequency_source` TEXT, `verified_status` TEXT NOT NULL, `verified_at` TEXT, `pitch_accent` TEXT, `same_as_chinese` INTEGER NOT NULL, PRIMARY KEY(`word_id`))")
        // Keyed by a TEXT uuid. word_id and the nullable confusable_word_id are plain integers
        // without foreign keys. attempts is NOT NULL with no default, so every insert must supply
        // it. updated_at is required too, while resolved_at and synced_at may stay NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `error_interventions` (`uuid` TEXT NOT NULL, `word_id` INTEGER NOT NULL, `confusable_word_id` INTEGER, `error_type` TEXT NOT NULL, `due_date` TEXT NOT NULL, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `resolved_at` TEXT, `updated_at` TEXT NOT NULL, `synced_at` TEXT, PRIMARY KEY(`uuid`))")
        // status comes first, so a query of the form status = ? AND due_date <= ? applies an
        // equality and then a range on the same index. With the columns reversed, a due-date range
        // scan would have to filter status row by row.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_error_interventions_status_due_date` ON `error_interventions` (`status`, `due_date`)")
        // One row per exposure event, keyed by a TEXT uuid. experiment_id, variant and occurred_at
        // are required; context is optional.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `exposure_log` (`uuid` TEXT NOT NULL, `experiment_id` TEXT NOT NULL, `variant` TEXT NOT NULL, `occurred_at` TEXT NOT NULL, `context` TEXT, `synced_at` TEXT, PRIMARY KEY(`uuid`))")
        // Same pattern as the review_log synced_at index: IS NULL and range filters on synced_at
        // can both use it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_exposure_log_synced_at` ON `exposure_log` (`synced_at`)")
        // Words entered by the user, kept apart from words. Only surface and created_at are
        // required. No foreign key in this schema references this table, so its ids form a
        // separate id space from words.id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_words` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `surface` TEXT NOT NULL, `reading` TEXT, `meaning` TEXT, `note` TEXT, `source` TEXT, `created_at` TEXT NOT NULL)")
        // Usage examples for each word, each marked by is_correct. The explanation columns are
        // nullable, so a correct example can leave them empty. Rows are removed with their word,
        // like the other tables that reference words.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `word_usage_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `word_id` INTEGER NOT NULL, `is_correct` INTEGER NOT NULL, `sentence_ja` TEXT NOT NULL, `sentence_kana` TEXT NOT NULL, `sentence_zh` TEXT NOT NULL, `error_kind` TEXT, `explanation` TEXT, `fix` TEXT, `sort_order` INTEGER NOT NULL, FOREIGN KEY(`word_id`) REFERENCES `words`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index on the foreign-key column, so per-word reads and the cascade from words do not
        // scan the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_word_usage_items_word_id` ON `word_usage_items` (`word_id`)")
        // Grammar entries whose id is a plain INTEGER primary key without AUTOINCREMENT, so ids
        // normally arrive with the inserted content. If an insert omits id, SQLite picks one above
        // the current maximum and may reuse an id freed by deleting the highest row. jlpt_level is
        // INTEGER here but TEXT in words, so filters on the two tables take differently typed
        // arguments.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grammar_points` (`id` INTEGER NOT NULL, `grammar_code` TEXT, `jlpt_level` INTEGER NOT NULL, `name_ja` TEXT NOT NULL, `name_cn` TEXT NOT NULL, `grammar_type` TEXT, `connection_pattern` TEXT, `short_explanation` TEXT NOT NULL, `detailed_explanation` TEXT, `usage_notes` TEXT, `common_mistakes` TEXT, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Lists a level's grammar points in sort_order, using the same pattern as the words level
        // index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_grammar_points_jlpt_level_sort_order` ON `grammar_points` (`jlpt_level`, `sort_order`)")
        // Example sentences for grammar points, linked by grammar_id without a foreign key, so
        // nothing cascades from grammar_points. highlight_start and highlight_end are nullable
        // integers, and the schema does not check that start is at most end or that either falls
        // inside sentence_ja.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grammar_examples` (`id` INTEGER NOT NULL, `grammar_id` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `sentence_ja` TEXT NOT NULL, `sentence_reading` TEXT, `sentence_cn` TEXT NOT NULL, `highlight_start` INTEGER, `highlight_end` INTEGER, `is_core` INTEGER NOT NULL, `audio_file` TEXT, PRIMARY KEY(`id`))")
        // (grammar_id, seq) returns a grammar point's examples already sorted by seq. The index is
        // not unique, so two examples of one point may share a seq, and their relative order is
        // then unspecified.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_grammar_examples_grammar_id_seq` ON `grammar_examples` (`grammar_id`, `seq`)")
        // Pairs of grammar ids keyed by (grammar_id, related_id), each with a rank. There are no
        // foreign keys. Only lookups that start with grammar_id are indexed, through the primary
        // key; lookups by related_id alone scan the table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grammar_confusions` (`grammar_id` INTEGER NOT NULL, `related_id` INTEGER NOT NULL, `rank` INTEGER NOT NULL, PRIMARY KEY(`grammar_id`, `related_id`))")
        // Key/value strings with key as a TEXT primary key, so each key holds exactly one value,
        // and a second insert of the same key fails unless it replaces the row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grammar_meta` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        // Progress per grammar point, keyed by grammar_id itself, so each point has at most one
        // row without a separate unique index. lapses, relearn_sessions and example_cursor are NOT
        // NULL with no default, so every insert must supply them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `guest_grammar_progress` (`grammar_id` INTEGER NOT NULL, `status` TEXT NOT NULL, `ease_factor` REAL NOT NULL, `interval_days` INTEGER NOT NULL, `repetitions` INTEGER NOT NULL, `stability` REAL, `difficulty` REAL, `lapses` INTEGER NOT NULL, `relearn_sessions` INTEGER NOT NULL, `example_cursor` INTEGER NOT NULL, `last_reviewed_at` TEXT, `next_review_at` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `synced_at` TEXT, PRIMARY KEY(`grammar_id`))")
        // Due-date index on next_review_at alone. Unlike the guest_word_progress index, it does
        // not include status.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_guest_grammar_progress_next_review_at` ON `guest_grammar_progress` (`next_review_at`)")
        // Same shape as grammar progress but keyed by phrase_id, and the counters have SQL
        // defaults: status 'new', ease_factor 2.5, and 0 for interval_days, repetitions and
        // lapses. An INSERT that lists only phrase_id, created_at and updated_at therefore
        // produces a row with these starting values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `guest_phrase_progress` (`phrase_id` INTEGER NOT NULL, `status` TEXT NOT NULL DEFAULT 'new', `ease_factor` REAL NOT NULL DEFAULT 2.5, `interval_days` INTEGER NOT NULL DEFAULT 0, `repetitions` INTEGER NOT NULL DEFAULT 0, `stability` REAL, `difficulty` REAL, `lapses` INTEGER NOT NULL DEFAULT 0, `last_reviewed_at` TEXT, `next_review_at` TEXT, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `synced_at` TEXT, PRIMARY KEY(`phrase_id`))")
        // This index name does not follow the index_<table>_<column> pattern used elsewhere.
        // onValidateSchema compares index names, so this name must match in both places.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_phrase_progress_due` ON `guest_phrase_progress` (`next_review_at`)")
        // Groups of grammar points for each level, with required function_code, function_name and
        // name. id is a plain INTEGER key supplied with the content.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grammar_clusters` (`id` INTEGER NOT NULL, `jlpt_level` INTEGER NOT NULL, `function_code` TEXT NOT NULL, `function_name` TEXT NOT NULL, `name` TEXT NOT NULL, `common` TEXT, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Lesson data for each grammar point, keyed by grammar_id, which places each point in one
        // cluster at cluster_order. Because grammar_id is the primary key, a point can belong to
        // at most one cluster in this table. lesson_order is a separate column and is not indexed.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grammar_lessons` (`grammar_id` INTEGER NOT NULL, `cluster_id` INTEGER NOT NULL, `cluster_order` INTEGER NOT NULL, `lesson_order` INTEGER NOT NULL, `nuance` TEXT, `constraint_subject` TEXT, `constraint_predicate` TEXT, `register` TEXT, `collocation` TEXT, `only_feature` TEXT, PRIMARY KEY(`grammar_id`))")
        // (cluster_id, cluster_order) returns a cluster's lessons in order. The index is not
        // unique, so equal cluster_order values within one cluster are allowed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_grammar_lessons_cluster_id_cluster_order` ON `grammar_lessons` (`cluster_id`, `cluster_order`)")
        // Keyed by (a_id, b_id), with cluster_id only as data. A pair can therefore have just one
        // row even across clusters, and (a, b) and (b, a) are different keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grammar_distinctions` (`cluster_id` INTEGER NOT NULL, `a_id` INTEGER NOT NULL, `b_id` INTEGER NOT NULL, `difference` TEXT NOT NULL, `dimension` TEXT, PRIMARY KEY(`a_id`, `b_id`))")
        // Test sentences for each cluster. fits, not_fits and why are all required text, and id is
        // supplied with the content.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grammar_minimal_pairs` (`id` INTEGER NOT NULL, `cluster_id` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `sentence` TEXT NOT NULL, `sentence_cn` TEXT NOT NULL, `fits` TEXT NOT NULL, `not_fits` TEXT NOT NULL, `why` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Returns a cluster's pairs in seq order. The index is not unique.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_grammar_minimal_pairs_cluster_id_seq` ON `grammar_minimal_pairs` (`cluster_id`, `seq`)")
        // Multiple-choice questions per grammar point. options is a single TEXT column and answer
        // an INTEGER, so how answer points into options depends on the code that writes and reads
        // options. The schema does not check that answer is in range.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grammar_concept_questions` (`id` INTEGER NOT NULL, `grammar_id` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `kind` TEXT NOT NULL, `question` TEXT NOT NULL, `options` TEXT NOT NULL, `answer` INTEGER NOT NULL, `why` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Returns a grammar point's questions in seq order, using the same non-unique pattern as
        // the example index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_grammar_concept_questions_grammar_id_seq` ON `grammar_concept_questions` (`grammar_id`, `seq`)")
        // Table where Room keeps the schema identity. It is not an entity, has no TableInfo check
        // below and is not dropped by dropAllTables, so the stored hash survives a destructive
        // rebuild until the next statement overwrites it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row holding the identity hash. The
        // literal must equal the first hash passed to the constructor; otherwise Room reports an
        // identity mismatch on the next open.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f8592f112fbefafbca5045072a2f9074')")
    }

    /**
     * Drops every entity table but leaves room_master_table in place. Room calls this followed by
     * createAllTables when it rebuilds the file destructively. Each DROP uses IF EXISTS, so a
     * partly built file does not stop the sequence, and indexes go with their tables. When foreign
     * keys are enforced, dropping a parent such as words first runs an implicit delete that
     * cascades into child tables still present. The order changes the work done, not the end
     * state.
     */
    override fun dropAllTables(connection: SQLiteConnection) {
        // Every table created in createAllTables needs a matching drop here. A table left out
        // would survive a destructive rebuild and, because createAllTables uses IF NOT EXISTS,
        // would keep its old definition.
        connection.execSQL("DROP TABLE IF EXISTS `words`")
        connection.execSQL("DROP TABLE IF EXISTS `word_meanings`")
        connection.execSQL("DROP TABLE IF EXISTS `word_examples`")
        connection.execSQL("DROP TABLE IF EXISTS `word_relations`")
        connection.execSQL("DROP TABLE IF EXISTS `word_packs`")
        connection.execSQL("DROP TABLE IF EXISTS `word_pack_items`")
        connection.execSQL("DROP TABLE IF EXISTS `guest_word_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `guest_daily_stats`")
        connection.execSQL("DROP TABLE IF EXISTS `guest_study_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `word_lists`")
        connection.execSQL("DROP TABLE IF EXISTS `word_list_items`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_mission_completions`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_units`")
        connection.execSQL("DROP TABLE IF EXISTS `review_log`")
        connection.execSQL("DROP TABLE IF EXISTS `word_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `error_interventions`")
        connection.execSQL("DROP TABLE IF EXISTS `exposure_log`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_words`")
        connection.execSQL("DROP TABLE IF EXISTS `word_usage_items`")
        connection.execSQL("DROP TABLE IF EXISTS `grammar_points`")
        connection.execSQL("DROP TABLE IF EXISTS `grammar_examples`")
        connection.execSQL("DROP TABLE IF EXISTS `grammar_confusions`")
        connection.execSQL("DROP TABLE IF EXISTS `grammar_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `guest_grammar_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `guest_phrase_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `grammar_clusters`")
        connection.execSQL("DROP TABLE IF EXISTS `grammar_lessons`")
        connection.execSQL("DROP TABLE IF EXISTS `grammar_distinctions`")
        connection.execSQL("DROP TABLE IF EXISTS `grammar_minimal_pairs`")
        connection.execSQL("DROP TABLE IF EXISTS `grammar_concept_questions`")
    }

    public override fun onCreate(connection: SQLiteConnection) {
    }

    /**
     * Runs for each connection Room opens, before that connection is used for queries.
     */
    public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        database.initInvalidationTracker(connection)
    }

    public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's FTS synchronisation triggers before migrations run. None of the tables
        // defined here is an FTS table.
        dropFtsSyncTriggers(connection)
    }

    public override fun onPostMigrate(connection: SQLiteConnection) {
    }

    /**
     * Builds in memory the expected TableInfo for each entity table and compares it, in a fixed
     * order, with what SQLite reports for the same table name. It returns at the first mismatch
     * with a message that names the table and its entity class and prints both descriptions, so a
     * broken file reports one table at a time. A true result means all thirty tables matched; Room
     * treats false as a failed open.
     */
    public override fun onValidateSchema(connection: SQLiteConnection):
            RoomOpenDelegate.ValidationResult {
        // Columns are keyed by name in a map, so the order of the put calls does not matter; only
        // each column's attributes are compared.
        val _columnsWords = mutableMapOf<String, TableInfo.Column>()
        // The TableInfo.Column arguments are name, declared type, not-null, primary-key position
        // and default value. Position 1 marks the first primary-key column and 0 a column outside
        // the key, so id is the only key column here and every other column carries 0.
        _columnsWords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("jlpt_level", TableInfo.Column("jlpt_level", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("kanji", TableInfo.Column("kanji", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("kana", TableInfo.Column("kana", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("romaji", TableInfo.Column("romaji", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("primary_meaning", TableInfo.Column("primary_meaning", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("part_of_speech", TableInfo.Column("part_of_speech", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("chinese_trap", TableInfo.Column("chinese_trap", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("memory_hook", TableInfo.Column("memory_hook", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("audio_url", TableInfo.Column("audio_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("stroke_data", TableInfo.Column("stroke_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("frequency", TableInfo.Column("frequency", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWords.put("jlpt_frequency", TableInfo.Column("jlpt_frequency", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty set: words declares no foreign keys, and a file in which this table had gained one
        // would fail the comparison.
        val _foreignKeysWords = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesWords = mutableSetOf<TableInfo.Index>()
        // Index arguments are name, unique flag, columns and per-column sort orders. The DDL gives
        // no order, which SQLite treats as ascending, hence ASC. The name is compared too, so
        // renaming an index in only one place breaks validation.
        _indicesWords.add(TableInfo.Index("index_words_jlpt_level", false, listOf("jlpt_level"), listOf("ASC")))
        _indicesWords.add(TableInfo.Index("index_words_kana", false, listOf("kana"), listOf("ASC")))
        _indicesWords.add(TableInfo.Index("index_words_kanji", false, listOf("kanji"), listOf("ASC")))
        _indicesWords.add(TableInfo.Index("index_words_jlpt_level_sort_order", false, listOf("jlpt_level", "sort_order"), listOf("ASC", "ASC")))
        // Combines the three collections into the expected description. Foreign keys and indices
        // are sets, so the order they were added in does not matter.
        val _infoWords = TableInfo("words", _columnsWords, _foreignKeysWords, _indicesWords)
        val _existingWords = read(connection, "words")
        // Equality covers the table name and, for each column, its type affinity, nullability, key
        // position and declared default, plus the foreign keys and indices. An extra column in the
        // file, a changed NOT NULL or a missing index each make this false.
        if (!_infoWords.equals(_existingWords)) {
            // trimMargin removes everything up to and including each leading pipe, leaving a
            // message with the table and entity class and then the expected and found descriptions
            // on separate lines.
            return RoomOpenDelegate.ValidationResult(false, """
                |words(com.pelrefen.japanese.data.db.entity.Word).
                | Expected:
                |${_infoWords}
                | Found:
                |${_existingWords}
                """.trimMargin())
        }
        // word_meanings check: the expectation includes the cascading foreign key and the word_id
        // index, so a file where this table was rebuilt without either fails here.
        val _columnsWordMeanings = mutableMapOf<String, TableInfo.Column>()
        _columnsWordMeanings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeanings.put("word_id", TableInfo.Column("word_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeanings.put("meaning", TableInfo.Column("meaning", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeanings.put("meaning_ja", TableInfo.Column("meaning_ja", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeanings.put("part_of_speech", TableInfo.Column("part_of_speech", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeanings.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeanings.put("is_primary", TableInfo.Column("is_primary", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWordMeanings = mutableSetOf<TableInfo.ForeignKey>()
        // ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns and referenced columns, matching the CASCADE and NO ACTION clauses in the DDL. A
        // table recreated without the constraint reads back with an empty set and fails.
        _foreignKeysWordMeanings.add(TableInfo.ForeignKey("words", "CASCADE", "NO ACTION", listOf("word_id"), listOf("id")))
        val _indicesWordMeanings = mutableSetOf<TableInfo.Index>()
        _indicesWordMeanings.add(TableInfo.Index("index_word_meanings_word_id", false, listOf("word_id"), listOf("ASC")))
        val _infoWordMeanings = TableInfo("word_meanings", _columnsWordMeanings, _foreignKeysWordMeanings, _indicesWordMeanings)
        val _existingWordMeanings = read(connection, "word_meanings")
        if (!_infoWordMeanings.equals(_existingWordMeanings)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |word_meanings(com.pelrefen.japanese.data.db.entity.WordMeaning).
                | Expected:
                |${_infoWordMeanings}
                | Found:
                |${_existingWordMeanings}
                """.trimMargin())
        }
        // word_examples follows the word_meanings pattern: the three sentence columns are checked
        // as not-null and audio_url as nullable, with the same cascade and index.
        val _columnsWordExamples = mutableMapOf<String, TableInfo.Column>()
        _columnsWordExamples.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordExamples.put("word_id", TableInfo.Column("word_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordExamples.put("sentence_ja", TableInfo.Column("sentence_ja", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordExamples.put("sentence_kana", TableInfo.Column("sentence_kana", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordExamples.put("sentence_zh", TableInfo.Column("sentence_zh", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordExamples.put("audio_url", TableInfo.Column("audio_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordExamples.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWordExamples = mutableSetOf<TableInfo.ForeignKey>()
        _foreignKeysWordExamples.add(TableInfo.ForeignKey("words", "CASCADE", "NO ACTION", listOf("word_id"), listOf("id")))
        val _indicesWordExamples = mutableSetOf<TableInfo.Index>()
        _indicesWordExamples.add(TableInfo.Index("index_word_examples_word_id", false, listOf("word_id"), listOf("ASC")))
        val _infoWordExamples = TableInfo("word_examples", _columnsWordExamples, _foreignKeysWordExamples, _indicesWordExamples)
        val _existingWordExamples = read(connection, "word_examples")
        if (!_infoWordExamples.equals(_existingWordExamples)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |word_examples(com.pelrefen.japanese.data.db.entity.WordExample).
                | Expected:
                |${_infoWordExamples}
                | Found:
                |${_existingWordExamples}
                """.trimMargin())
        }
        val _columnsWordRelations = mutableMapOf<String, TableInfo.Column>()
        // word_id has key position 1 and related_word_id position 2, matching PRIMARY KEY(word_id,
        // related_word_id). If the DDL listed the pair the other way round, the file would read
        // back positions 2 and 1 and validation would fail.
        _columnsWordRelations.put("word_id", TableInfo.Column("word_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordRelations.put("related_word_id", TableInfo.Column("related_word_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordRelations.put("relation_type", TableInfo.Column("relation_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordRelations.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWordRelations = mutableSetOf<TableInfo.ForeignKey>()
        _foreignKeysWordRelations.add(TableInfo.ForeignKey("words", "CASCADE", "NO ACTION", listOf("word_id"), listOf("id")))
        // Two foreign keys to the same parent table, told apart by their local column; both must
        // be present in the file.
        _foreignKeysWordRelations.add(TableInfo.ForeignKey("words", "CASCADE", "NO ACTION", listOf("related_word_id"), listOf("id")))
        val _indicesWordRelations = mutableSetOf<TableInfo.Index>()
        _indicesWordRelations.add(TableInfo.Index("index_word_relations_related_word_id", false, listOf("related_word_id"), listOf("ASC")))
        val _infoWordRelations = TableInfo("word_relations", _columnsWordRelations, _foreignKeysWordRelations, _indicesWordRelations)
        val _existingWordRelations = read(connection, "word_relations")
        if (!_infoWordRelations.equals(_existingWordRelations)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |word_relations(com.pelrefen.japanese.data.db.entity.WordRelation).
                | Expected:
                |${_infoWordRelations}
                | Found:
                |${_existingWordRelations}
                """.trimMargin())
        }
        // word_packs has neither foreign keys nor indices, so only its eight columns decide the
        // comparison, and price_cny must read back with REAL affinity.
        val _columnsWordPacks = mutableMapOf<String, TableInfo.Column>()
        _columnsWordPacks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordPacks.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordPacks.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordPacks.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordPacks.put("price_cny", TableInfo.Column("price_cny", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordPacks.put("is_free", TableInfo.Column("is_free", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordPacks.put("word_count", TableInfo.Column("word_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordPacks.put("icon_emoji", TableInfo.Column("icon_emoji", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWordPacks = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesWordPacks = mutableSetOf<TableInfo.Index>()
        val _infoWordPacks = TableInfo("word_packs", _columnsWordPacks, _foreignKeysWordPacks, _indicesWordPacks)
        val _existingWordPacks = read(connection, "word_packs")
        if (!_infoWordPacks.equals(_existingWordPacks)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |word_packs(com.pelrefen.japanese.data.db.entity.WordPack).
                | Expected:
                |${_infoWordPacks}
                | Found:
                |${_existingWordPacks}
                """.trimMargin())
        }
        // word_pack_items expects only the two key columns, at positions 1 and 2, plus two
        // cascading foreign keys; any extra column in the file fails the check.
        val _columnsWordPackItems = mutableMapOf<String, TableInfo.Column>()
        _columnsWordPackItems.put("pack_id", TableInfo.Column("pack_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordPackItems.put("word_id", TableInfo.Column("word_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWordPackItems = mutableSetOf<TableInfo.ForeignKey>()
        _foreignKeysWordPackItems.add(TableInfo.ForeignKey("word_packs", "CASCADE", "NO ACTION", listOf("pack_id"), listOf("id")))
        _foreignKeysWordPackItems.add(TableInfo.ForeignKey("words", "CASCADE", "NO ACTION", listOf("word_id"), listOf("id")))
        val _indicesWordPackItems = mutableSetOf<TableInfo.Index>()
        _indicesWordPackItems.add(TableInfo.Index("index_word_pack_items_word_id", false, listOf("word_id"), listOf("ASC")))
        val _infoWordPackItems = TableInfo("word_pack_items", _columnsWordPackItems, _foreignKeysWordPackItems, _indicesWordPackItems)
        val _existingWordPackItems = read(connection, "word_pack_items")
        if (!_infoWordPackItems.equals(_existingWordPackItems)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |word_pack_items(com.pelrefen.japanese.data.db.entity.WordPackItem).
                | Expected:
                |${_infoWordPackItems}
                | Found:
                |${_existingWordPackItems}
                """.trimMargin())
        }
        // guest_word_progress is checked column by column together with the unique word_id index
        // and the composite due index. stability, difficulty and difficulty_score must all read
        // back as nullable REAL.
        val _columnsGuestWordProgress = mutableMapOf<String, TableInfo.Column>()
        _columnsGuestWordProgress.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("word_id", TableInfo.Column("word_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("ease_factor", TableInfo.Column("ease_factor", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("interval_days", TableInfo.Column("interval_days", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("repetitions", TableInfo.Column("repetitions", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("next_review_at", TableInfo.Column("next_review_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("correct_count", TableInfo.Column("correct_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("incorrect_count", TableInfo.Column("incorrect_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("is_favorite", TableInfo.Column("is_favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("note_updated_at", TableInfo.Column("note_updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("favorite_updated_at", TableInfo.Column("favorite_updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("last_reviewed_at", TableInfo.Column("last_reviewed_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("avg_response_ms", TableInfo.Column("avg_response_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("difficulty_score", TableInfo.Column("difficulty_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("last_mode", TableInfo.Column("last_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("stability", TableInfo.Column("stability", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("difficulty", TableInfo.Column("difficulty", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("self_assessed", TableInfo.Column("self_assessed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestWordProgress.put("total_reps", TableInfo.Column("total_reps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGuestWordProgress = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGuestWordProgress = mutableSetOf<TableInfo.Index>()
        // true marks the index as UNIQUE. A file with a plain index of the same name and column
        // reads back as non-unique and fails, so turning uniqueness on or off requires recreating
        // the index in a migration.
        _indicesGuestWordProgress.add(TableInfo.Index("index_guest_word_progress_word_id", true, listOf("word_id"), listOf("ASC")))
        _indicesGuestWordProgress.add(TableInfo.Index("index_guest_word_progress_next_review_at_status", false, listOf("next_review_at", "status"), listOf("ASC", "ASC")))
        val _infoGuestWordProgress = TableInfo("guest_word_progress", _columnsGuestWordProgress, _foreignKeysGuestWordProgress, _indicesGuestWordProgress)
        val _existingGuestWordProgress = read(connection, "guest_word_progress")
        if (!_infoGuestWordProgress.equals(_existingGuestWordProgress)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |guest_word_progress(com.pelrefen.japanese.data.db.entity.GuestWordProgress).
                | Expected:
                |${_infoGuestWordProgress}
                | Found:
                |${_existingGuestWordProgress}
                """.trimMargin())
        }
        // Both indices must exist with the uniqueness flags declared in the DDL: unique on date,
        // non-unique on (checked_in, date).
        val _columnsGuestDailyStats = mutableMapOf<String, TableInfo.Column>()
        _columnsGuestDailyStats.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestDailyStats.put("date", TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestDailyStats.put("checked_in", TableInfo.Column("checked_in", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestDailyStats.put("words_learned", TableInfo.Column("words_learned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestDailyStats.put("words_reviewed", TableInfo.Column("words_reviewed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestDailyStats.put("study_minutes", TableInfo.Column("study_minutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestDailyStats.put("study_seconds", TableInfo.Column("study_seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestDailyStats.put("grammar_learned", TableInfo.Column("grammar_learned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestDailyStats.put("grammar_reviewed", TableInfo.Column("grammar_reviewed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestDailyStats.put("conjugation_reps", TableInfo.Column("conjugation_reps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGuestDailyStats = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGuestDailyStats = mutableSetOf<TableInfo.Index>()
        _indicesGuestDailyStats.add(TableInfo.Index("index_guest_daily_stats_date", true, listOf("date"), listOf("ASC")))
        _indicesGuestDailyStats.add(TableInfo.Index("index_guest_daily_stats_checked_in_date", false, listOf("checked_in", "date"), listOf("ASC", "ASC")))
        val _infoGuestDailyStats = TableInfo("guest_daily_stats", _columnsGuestDailyStats, _foreignKeysGuestDailyStats, _indicesGuestDailyStats)
        val _existingGuestDailyStats = read(connection, "guest_daily_stats")
        if (!_infoGuestDailyStats.equals(_existingGuestDailyStats)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |guest_daily_stats(com.pelrefen.japanese.data.db.entity.GuestDailyStats).
                | Expected:
                |${_infoGuestDailyStats}
                | Found:
                |${_existingGuestDailyStats}
                """.trimMargin())
        }
        // Session check: ten columns and two non-unique indices, with no foreign keys.
        val _columnsGuestStudySessions = mutableMapOf<String, TableInfo.Column>()
        _columnsGuestStudySessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestStudySessions.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestStudySessions.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestStudySessions.put("jlpt_level", TableInfo.Column("jlpt_level", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestStudySessions.put("words_studied", TableInfo.Column("words_studied", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestStudySessions.put("correct_count", TableInfo.Column("correct_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestStudySessions.put("incorrect_count", TableInfo.Column("incorrect_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestStudySessions.put("duration_seconds", TableInfo.Column("duration_seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestStudySessions.put("started_at", TableInfo.Column("started_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestStudySessions.put("ended_at", TableInfo.Column("ended_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGuestStudySessions = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGuestStudySessions = mutableSetOf<TableInfo.Index>()
        _indicesGuestStudySessions.add(TableInfo.Index("index_guest_study_sessions_started_at", false, listOf("started_at"), listOf("ASC")))
        _indicesGuestStudySessions.add(TableInfo.Index("index_guest_study_sessions_mode", false, listOf("mode"), listOf("ASC")))
        val _infoGuestStudySessions = TableInfo("guest_study_sessions", _columnsGuestStudySessions, _foreignKeysGuestStudySessions, _indicesGuestStudySessions)
        val _existingGuestStudySessions = read(connection, "guest_study_sessions")
        if (!_infoGuestStudySessions.equals(_existingGuestStudySessions)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |guest_study_sessions(com.pelrefen.japanese.data.db.entity.GuestStudySession).
                | Expected:
                |${_infoGuestStudySessions}
                | Found:
                |${_existingGuestStudySessions}
                """.trimMargin())
        }
        // word_lists has no indices, so the nullable uuid column is checked only for type and
        // nullability, not for uniqueness.
        val _columnsWordLists = mutableMapOf<String, TableInfo.Column>()
        _columnsWordLists.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordLists.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordLists.put("icon", TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordLists.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordLists.put("created_at", TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordLists.put("uuid", TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordLists.put("updated_at", TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordLists.put("deleted_at", TableInfo.Column("deleted_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordLists.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordLists.put("synced_at", TableInfo.Column("synced_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWordLists = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesWordLists = mutableSetOf<TableInfo.Index>()
        val _infoWordLists = TableInfo("word_lists", _columnsWordLists, _foreignKeysWordLists, _indicesWordLists)
        val _existingWordLists = read(connection, "word_lists")
        if (!_infoWordLists.equals(_existingWordLists)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |word_lists(com.pelrefen.japanese.data.db.entity.WordList).
                | Expected:
                |${_infoWordLists}
                | Found:
                |${_existingWordLists}
                """.trimMargin())
        }
        // Only one foreign key is expected, to word_lists. A file where word_id also referenced
        // words would read back an extra key and fail.
        val _columnsWordListItems = mutableMapOf<String, TableInfo.Column>()
        _columnsWordListItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordListItems.put("list_id", TableInfo.Column("list_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordListItems.put("word_id", TableInfo.Column("word_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordListItems.put("added_at", TableInfo.Column("added_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordListItems.put("updated_at", TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordListItems.put("deleted_at", TableInfo.Column("deleted_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWordListItems = mutableSetOf<TableInfo.ForeignKey>()
        _foreignKeysWordListItems.add(TableInfo.ForeignKey("word_lists", "CASCADE", "NO ACTION", listOf("list_id"), listOf("id")))
        val _indicesWordListItems = mutableSetOf<TableInfo.Index>()
        _indicesWordListItems.add(TableInfo.Index("index_word_list_items_list_id", false, listOf("list_id"), listOf("ASC")))
        _indicesWordListItems.add(TableInfo.Index("index_word_list_items_list_id_word_id", true, listOf("list_id", "word_id"), listOf("ASC", "ASC")))
        val _infoWordListItems = TableInfo("word_list_items", _columnsWordListItems, _foreignKeysWordListItems, _indicesWordListItems)
        val _existingWordListItems = read(connection, "word_list_items")
        if (!_infoWordListItems.equals(_existingWordListItems)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |word_list_items(com.pelrefen.japanese.data.db.entity.WordListItem).
                | Expected:
                |${_infoWordListItems}
                | Found:
                |${_existingWordListItems}
                """.trimMargin())
        }
        // Only the unique (date, mission_id) index is expected; a plain index under the same name
        // would fail.
        val _columnsDailyMissionCompletions = mutableMapOf<String, TableInfo.Column>()
        _columnsDailyMissionCompletions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyMissionCompletions.put("date", TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyMissionCompletions.put("mission_id", TableInfo.Column("mission_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyMissionCompletions.put("completed_at", TableInfo.Column("completed_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDailyMissionCompletions = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesDailyMissionCompletions = mutableSetOf<TableInfo.Index>()
        _indicesDailyMissionCompletions.add(TableInfo.Index("index_daily_mission_completions_date_mission_id", true, listOf("date", "mission_id"), listOf("ASC", "ASC")))
        val _infoDailyMissionCompletions = TableInfo("daily_mission_completions", _columnsDailyMissionCompletions, _foreignKeysDailyMissionCompletions, _indicesDailyMissionCompletions)
        val _existingDailyMissionCompletions = read(connection, "daily_mission_completions")
        if (!_infoDailyMissionCompletions.equals(_existingDailyMissionCompletions)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |daily_mission_completions(com.pelrefen.japanese.data.db.entity.DailyMissionCompletion).
                | Expected:
                |${_infoDailyMissionCompletions}
                | Found:
                |${_existingDailyMissionCompletions}
                """.trimMargin())
        }
        val _columnsMemoryUnits = mutableMapOf<String, TableInfo.Column>()
        // memory_units has a TEXT key column at position 1, so unlike the INTEGER ids above it is
        // not a rowid alias.
        _columnsMemoryUnits.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryUnits.put("content_type", TableInfo.Column("content_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryUnits.put("content_id", TableInfo.Column("content_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryUnits.put("dimension", TableInfo.Column("dimension", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryUnits.put("is_active", TableInfo.Column("is_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryUnits.put("created_at", TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryUnits.put("deactivated_at", TableInfo.Column("deactivated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as text, here 0. A migration that added this column with DEFAULT
        // 0 passes, while one that added it with no default or with a different value fails, even
        // if the stored data is identical.
        _columnsMemoryUnits.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryUnits = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesMemoryUnits = mutableSetOf<TableInfo.Index>()
        _indicesMemoryUnits.add(TableInfo.Index("index_memory_units_content_type_content_id_dimension", true, listOf("content_type", "content_id", "dimension"), listOf("ASC", "ASC", "ASC")))
        val _infoMemoryUnits = TableInfo("memory_units", _columnsMemoryUnits, _foreignKeysMemoryUnits, _indicesMemoryUnits)
        val _existingMemoryUnits = read(connection, "memory_units")
        if (!_infoMemoryUnits.equals(_existingMemoryUnits)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |memory_units(com.pelrefen.japanese.data.db.entity.MemoryUnit).
                | Expected:
                |${_infoMemoryUnits}
                | Found:
                |${_existingMemoryUnits}
                """.trimMargin())
        }
        // review_log is the widest table, with thirty-two columns. Each must match in type and
        // nullability, and scheduler_applied must also match its default.
        val _columnsReviewLog = mutableMapOf<String, TableInfo.Column>()
        _columnsReviewLog.put("uuid", TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("user_id", TableInfo.Column("user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("device_id", TableInfo.Column("device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("platform", TableInfo.Column("platform", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("client_seq", TableInfo.Column("client_seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("memory_unit_id", TableInfo.Column("memory_unit_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("content_type", TableInfo.Column("content_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("content_id", TableInfo.Column("content_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("dimension", TableInfo.Column("dimension", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("session_id", TableInfo.Column("session_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("client_occurred_at", TableInfo.Column("client_occurred_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("server_received_at", TableInfo.Column("server_received_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("question_type", TableInfo.Column("question_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("prompt_ref", TableInfo.Column("prompt_ref", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("user_answer", TableInfo.Column("user_answer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("correct_answer", TableInfo.Column("correct_answer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("verdict", TableInfo.Column("verdict", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("raw_rating", TableInfo.Column("raw_rating", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("normalized_rating", TableInfo.Column("normalized_rating", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("surface", TableInfo.Column("surface", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("latency_ms", TableInfo.Column("latency_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("hint_used", TableInfo.Column("hint_used", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("state_before", TableInfo.Column("state_before", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("state_after", TableInfo.Column("state_after", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("app_version", TableInfo.Column("app_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("scheduler_version", TableInfo.Column("scheduler_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("grading_version", TableInfo.Column("grading_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("experiment_id", TableInfo.Column("experiment_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("variant", TableInfo.Column("variant", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("error_type", TableInfo.Column("error_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("synced_at", TableInfo.Column("synced_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default 1 must match the DDL's DEFAULT 1; rows written without this column
        // take 1.
        _columnsReviewLog.put("scheduler_applied", TableInfo.Column("scheduler_applied", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReviewLog = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesReviewLog = mutableSetOf<TableInfo.Index>()
        _indicesReviewLog.add(TableInfo.Index("index_review_log_memory_unit_id_client_occurred_at", false, listOf("memory_unit_id", "client_occurred_at"), listOf("ASC", "ASC")))
        _indicesReviewLog.add(TableInfo.Index("index_review_log_synced_at", false, listOf("synced_at"), listOf("ASC")))
        val _infoReviewLog = TableInfo("review_log", _columnsReviewLog, _foreignKeysReviewLog, _indicesReviewLog)
        val _existingReviewLog = read(connection, "review_log")
        if (!_infoReviewLog.equals(_existingReviewLog)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |review_log(com.pelrefen.japanese.data.db.entity.ReviewLogEntry).
                | Expected:
                |${_infoReviewLog}
                | Found:
                |${_existingReviewLog}
                """.trimMargin())
        }
        val _columnsWordMeta = mutableMapOf<String, TableInfo.Column>()
        // word_id is both the key and, being INTEGER, the rowid alias, so word_meta rows are
        // addressed by the word's id.
        _columnsWordMeta.put("word_id", TableInfo.Column("word_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeta.put("frequency_rank", TableInfo.Column("frequency_rank", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeta.put("frequency_source", TableInfo.Column("frequency_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeta.put("verified_status", TableInfo.Column("verified_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeta.put("verified_at", TableInfo.Column("verified_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeta.put("pitch_accent", TableInfo.Column("pitch_accent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordMeta.put("same_as_chinese", TableInfo.Column("same_as_chinese", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWordMeta = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesWordMeta = mutableSetOf<TableInfo.Index>()
        val _infoWordMeta = TableInfo("word_meta", _columnsWordMeta, _foreignKeysWordMeta, _indicesWordMeta)
        val _existingWordMeta = read(connection, "word_meta")
        if (!_infoWordMeta.equals(_existingWordMeta)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |word_meta(com.pelrefen.japanese.data.db.entity.WordMeta).
                | Expected:
                |${_infoWordMeta}
                | Found:
                |${_existingWordMeta}
                """.trimMargin())
        }
        // error_interventions expects no foreign keys, matching its plain integer word columns,
        // and a single composite index.
        val _columnsErrorInterventions = mutableMapOf<String, TableInfo.Column>()
        _columnsErrorInterventions.put("uuid", TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorInterventions.put("word_id", TableInfo.Column("word_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorInterventions.put("confusable_word_id", TableInfo.Column("confusable_word_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorInterventions.put("error_type", TableInfo.Column("error_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorInterventions.put("due_date", TableInfo.Column("due_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorInterventions.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorInterventions.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorInterventions.put("created_at", TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorInterventions.put("resolved_at", TableInfo.Column("resolved_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorInterventions.put("updated_at", TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorInterventions.put("synced_at", TableInfo.Column("synced_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysErrorInterventions = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesErrorInterventions = mutableSetOf<TableInfo.Index>()
        _indicesErrorInterventions.add(TableInfo.Index("index_error_interventions_status_due_date", false, listOf("status", "due_date"), listOf("ASC", "ASC")))
        val _infoErrorInterventions = TableInfo("error_interventions", _columnsErrorInterventions, _foreignKeysErrorInterventions, _indicesErrorInterventions)
        val _existingErrorInterventions = read(connection, "error_interventions")
        if (!_infoErrorInterventions.equals(_existingErrorInterventions)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |error_interventions(com.pelrefen.japanese.data.db.entity.ErrorIntervention).
                | Expected:
                |${_infoErrorInterventions}
                | Found:
                |${_existingErrorInterventions}
                """.trimMargin())
        }
        // exposure_log expects six columns and only the synced_at index.
        val _columnsExposureLog = mutableMapOf<String, TableInfo.Column>()
        _columnsExposureLog.put("uuid", TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExposureLog.put("experiment_id", TableInfo.Column("experiment_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExposureLog.put("variant", TableInfo.Column("variant", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExposureLog.put("occurred_at", TableInfo.Column("occurred_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExposureLog.put("context", TableInfo.Column("context", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExposureLog.put("synced_at", TableInfo.Column("synced_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExposureLog = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesExposureLog = mutableSetOf<TableInfo.Index>()
        _indicesExposureLog.add(TableInfo.Index("index_exposure_log_synced_at", false, listOf("synced_at"), listOf("ASC")))
        val _infoExposureLog = TableInfo("exposure_log", _columnsExposureLog, _foreignKeysExposureLog, _indicesExposureLog)
        val _existingExposureLog = read(connection, "exposure_log")
        if (!_infoExposureLog.equals(_existingExposureLog)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |exposure_log(com.pelrefen.japanese.data.db.entity.ExposureLogEntry).
                | Expected:
                |${_infoExposureLog}
                | Found:
                |${_existingExposureLog}
                """.trimMargin())
        }
        // custom_words has no indices and no foreign keys, so only its seven columns are compared.
        val _columnsCustomWords = mutableMapOf<String, TableInfo.Column>()
        _columnsCustomWords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomWords.put("surface", TableInfo.Column("surface", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomWords.put("reading", TableInfo.Column("reading", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomWords.put("meaning", TableInfo.Column("meaning", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomWords.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomWords.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomWords.put("created_at", TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomWords = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesCustomWords = mutableSetOf<TableInfo.Index>()
        val _infoCustomWords = TableInfo("custom_words", _columnsCustomWords, _foreignKeysCustomWords, _indicesCustomWords)
        val _existingCustomWords = read(connection, "custom_words")
        if (!_infoCustomWords.equals(_existingCustomWords)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |custom_words(com.pelrefen.japanese.data.db.entity.CustomWord).
                | Expected:
                |${_infoCustomWords}
                | Found:
                |${_existingCustomWords}
                """.trimMargin())
        }
        // word_usage_items expects the cascade to words and the word_id index, like the other
        // tables that reference words.
        val _columnsWordUsageItems = mutableMapOf<String, TableInfo.Column>()
        _columnsWordUsageItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordUsageItems.put("word_id", TableInfo.Column("word_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordUsageItems.put("is_correct", TableInfo.Column("is_correct", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordUsageItems.put("sentence_ja", TableInfo.Column("sentence_ja", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordUsageItems.put("sentence_kana", TableInfo.Column("sentence_kana", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordUsageItems.put("sentence_zh", TableInfo.Column("sentence_zh", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordUsageItems.put("error_kind", TableInfo.Column("error_kind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordUsageItems.put("explanation", TableInfo.Column("explanation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordUsageItems.put("fix", TableInfo.Column("fix", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWordUsageItems.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWordUsageItems = mutableSetOf<TableInfo.ForeignKey>()
        _foreignKeysWordUsageItems.add(TableInfo.ForeignKey("words", "CASCADE", "NO ACTION", listOf("word_id"), listOf("id")))
        val _indicesWordUsageItems = mutableSetOf<TableInfo.Index>()
        _indicesWordUsageItems.add(TableInfo.Index("index_word_usage_items_word_id", false, listOf("word_id"), listOf("ASC")))
        val _infoWordUsageItems = TableInfo("word_usage_items", _columnsWordUsageItems, _foreignKeysWordUsageItems, _indicesWordUsageItems)
        val _existingWordUsageItems = read(connection, "word_usage_items")
        if (!_infoWordUsageItems.equals(_existingWordUsageItems)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |word_usage_items(com.pelrefen.japanese.data.db.entity.WordUsageItem).
                | Expected:
                |${_infoWordUsageItems}
                | Found:
                |${_existingWordUsageItems}
                """.trimMargin())
        }
        // From here on, every grammar table is expected to have no foreign keys, which matches the
        // DDL above.
        val _columnsGrammarPoints = mutableMapOf<String, TableInfo.Column>()
        _columnsGrammarPoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarPoints.put("grammar_code", TableInfo.Column("grammar_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Expected as INTEGER. A file where this column is TEXT has a different affinity and
        // fails, so this type and the DDL must change together.
        _columnsGrammarPoints.put("jlpt_level", TableInfo.Column("jlpt_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarPoints.put("name_ja", TableInfo.Column("name_ja", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarPoints.put("name_cn", TableInfo.Column("name_cn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarPoints.put("grammar_type", TableInfo.Column("grammar_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarPoints.put("connection_pattern", TableInfo.Column("connection_pattern", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarPoints.put("short_explanation", TableInfo.Column("short_explanation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarPoints.put("detailed_explanation", TableInfo.Column("detailed_explanation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarPoints.put("usage_notes", TableInfo.Column("usage_notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarPoints.put("common_mistakes", TableInfo.Column("common_mistakes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarPoints.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGrammarPoints = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGrammarPoints = mutableSetOf<TableInfo.Index>()
        _indicesGrammarPoints.add(TableInfo.Index("index_grammar_points_jlpt_level_sort_order", false, listOf("jlpt_level", "sort_order"), listOf("ASC", "ASC")))
        val _infoGrammarPoints = TableInfo("grammar_points", _columnsGrammarPoints, _foreignKeysGrammarPoints, _indicesGrammarPoints)
        val _existingGrammarPoints = read(connection, "grammar_points")
        if (!_infoGrammarPoints.equals(_existingGrammarPoints)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |grammar_points(com.pelrefen.japanese.data.db.entity.GrammarPointEntity).
                | Expected:
                |${_infoGrammarPoints}
                | Found:
                |${_existingGrammarPoints}
                """.trimMargin())
        }
        // grammar_examples expects nullable highlight offsets and a non-unique (grammar_id, seq)
        // index.
        val _columnsGrammarExamples = mutableMapOf<String, TableInfo.Column>()
        _columnsGrammarExamples.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarExamples.put("grammar_id", TableInfo.Column("grammar_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarExamples.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarExamples.put("sentence_ja", TableInfo.Column("sentence_ja", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarExamples.put("sentence_reading", TableInfo.Column("sentence_reading", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarExamples.put("sentence_cn", TableInfo.Column("sentence_cn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarExamples.put("highlight_start", TableInfo.Column("highlight_start", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarExamples.put("highlight_end", TableInfo.Column("highlight_end", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarExamples.put("is_core", TableInfo.Column("is_core", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarExamples.put("audio_file", TableInfo.Column("audio_file", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGrammarExamples = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGrammarExamples = mutableSetOf<TableInfo.Index>()
        _indicesGrammarExamples.add(TableInfo.Index("index_grammar_examples_grammar_id_seq", false, listOf("grammar_id", "seq"), listOf("ASC", "ASC")))
        val _infoGrammarExamples = TableInfo("grammar_examples", _columnsGrammarExamples, _foreignKeysGrammarExamples, _indicesGrammarExamples)
        val _existingGrammarExamples = read(connection, "grammar_examples")
        if (!_infoGrammarExamples.equals(_existingGrammarExamples)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |grammar_examples(com.pelrefen.japanese.data.db.entity.GrammarExampleEntity).
                | Expected:
                |${_infoGrammarExamples}
                | Found:
                |${_existingGrammarExamples}
                """.trimMargin())
        }
        val _columnsGrammarConfusions = mutableMapOf<String, TableInfo.Column>()
        // grammar_id and related_id hold key positions 1 and 2, in the same order as the PRIMARY
        // KEY clause.
        _columnsGrammarConfusions.put("grammar_id", TableInfo.Column("grammar_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarConfusions.put("related_id", TableInfo.Column("related_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarConfusions.put("rank", TableInfo.Column("rank", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGrammarConfusions = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGrammarConfusions = mutableSetOf<TableInfo.Index>()
        val _infoGrammarConfusions = TableInfo("grammar_confusions", _columnsGrammarConfusions, _foreignKeysGrammarConfusions, _indicesGrammarConfusions)
        val _existingGrammarConfusions = read(connection, "grammar_confusions")
        if (!_infoGrammarConfusions.equals(_existingGrammarConfusions)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |grammar_confusions(com.pelrefen.japanese.data.db.entity.GrammarConfusionEntity).
                | Expected:
                |${_infoGrammarConfusions}
                | Found:
                |${_existingGrammarConfusions}
                """.trimMargin())
        }
        // grammar_meta has a single TEXT key column at position 1 and a required value.
        val _columnsGrammarMeta = mutableMapOf<String, TableInfo.Column>()
        _columnsGrammarMeta.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarMeta.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGrammarMeta = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGrammarMeta = mutableSetOf<TableInfo.Index>()
        val _infoGrammarMeta = TableInfo("grammar_meta", _columnsGrammarMeta, _foreignKeysGrammarMeta, _indicesGrammarMeta)
        val _existingGrammarMeta = read(connection, "grammar_meta")
        if (!_infoGrammarMeta.equals(_existingGrammarMeta)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |grammar_meta(com.pelrefen.japanese.data.db.entity.GrammarMetaEntity).
                | Expected:
                |${_infoGrammarMeta}
                | Found:
                |${_existingGrammarMeta}
                """.trimMargin())
        }
        // Fifteen columns. lapses, relearn_sessions and example_cursor are checked as NOT NULL
        // without defaults, unlike the phrase table below.
        val _columnsGuestGrammarProgress = mutableMapOf<String, TableInfo.Column>()
        _columnsGuestGrammarProgress.put("grammar_id", TableInfo.Column("grammar_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("ease_factor", TableInfo.Column("ease_factor", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("interval_days", TableInfo.Column("interval_days", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("repetitions", TableInfo.Column("repetitions", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("stability", TableInfo.Column("stability", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("difficulty", TableInfo.Column("difficulty", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("lapses", TableInfo.Column("lapses", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("relearn_sessions", TableInfo.Column("relearn_sessions", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("example_cursor", TableInfo.Column("example_cursor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("last_reviewed_at", TableInfo.Column("last_reviewed_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("next_review_at", TableInfo.Column("next_review_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("created_at", TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("updated_at", TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestGrammarProgress.put("synced_at", TableInfo.Column("synced_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGuestGrammarProgress = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGuestGrammarProgress = mutableSetOf<TableInfo.Index>()
        _indicesGuestGrammarProgress.add(TableInfo.Index("index_guest_grammar_progress_next_review_at", false, listOf("next_review_at"), listOf("ASC")))
        val _infoGuestGrammarProgress = TableInfo("guest_grammar_progress", _columnsGuestGrammarProgress, _foreignKeysGuestGrammarProgress, _indicesGuestGrammarProgress)
        val _existingGuestGrammarProgress = read(connection, "guest_grammar_progress")
        if (!_infoGuestGrammarProgress.equals(_existingGuestGrammarProgress)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |guest_grammar_progress(com.pelrefen.japanese.data.db.entity.GuestGrammarProgress).
                | Expected:
                |${_infoGuestGrammarProgress}
                | Found:
                |${_existingGuestGrammarProgress}
                """.trimMargin())
        }
        // Here the defaults are part of the expectation, so a file created without them, or with
        // different literals, fails even if its columns otherwise match.
        val _columnsGuestPhraseProgress = mutableMapOf<String, TableInfo.Column>()
        _columnsGuestPhraseProgress.put("phrase_id", TableInfo.Column("phrase_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Text defaults keep their SQL quotes, so the expected value is 'new' including the quote
        // marks, which is how the DDL declares it.
        _columnsGuestPhraseProgress.put("status", TableInfo.Column("status", "TEXT", true, 0, "'new'", TableInfo.CREATED_FROM_ENTITY))
        // Numeric defaults are compared against the literal that the DDL declares, here 2.5.
        _columnsGuestPhraseProgress.put("ease_factor", TableInfo.Column("ease_factor", "REAL", true, 0, "2.5", TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestPhraseProgress.put("interval_days", TableInfo.Column("interval_days", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestPhraseProgress.put("repetitions", TableInfo.Column("repetitions", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestPhraseProgress.put("stability", TableInfo.Column("stability", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestPhraseProgress.put("difficulty", TableInfo.Column("difficulty", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestPhraseProgress.put("lapses", TableInfo.Column("lapses", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestPhraseProgress.put("last_reviewed_at", TableInfo.Column("last_reviewed_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestPhraseProgress.put("next_review_at", TableInfo.Column("next_review_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestPhraseProgress.put("created_at", TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestPhraseProgress.put("updated_at", TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuestPhraseProgress.put("synced_at", TableInfo.Column("synced_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGuestPhraseProgress = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGuestPhraseProgress = mutableSetOf<TableInfo.Index>()
        // Expects the non-standard index name created in createAllTables.
        _indicesGuestPhraseProgress.add(TableInfo.Index("idx_phrase_progress_due", false, listOf("next_review_at"), listOf("ASC")))
        val _infoGuestPhraseProgress = TableInfo("guest_phrase_progress", _columnsGuestPhraseProgress, _foreignKeysGuestPhraseProgress, _indicesGuestPhraseProgress)
        val _existingGuestPhraseProgress = read(connection, "guest_phrase_progress")
        if (!_infoGuestPhraseProgress.equals(_existingGuestPhraseProgress)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |guest_phrase_progress(com.pelrefen.japanese.data.db.entity.GuestPhraseProgress).
                | Expected:
                |${_infoGuestPhraseProgress}
                | Found:
                |${_existingGuestPhraseProgress}
                """.trimMargin())
        }
        // grammar_clusters has no indices and no foreign keys; only its seven columns are
        // compared.
        val _columnsGrammarClusters = mutableMapOf<String, TableInfo.Column>()
        _columnsGrammarClusters.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarClusters.put("jlpt_level", TableInfo.Column("jlpt_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarClusters.put("function_code", TableInfo.Column("function_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarClusters.put("function_name", TableInfo.Column("function_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarClusters.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarClusters.put("common", TableInfo.Column("common", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarClusters.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGrammarClusters = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGrammarClusters = mutableSetOf<TableInfo.Index>()
        val _infoGrammarClusters = TableInfo("grammar_clusters", _columnsGrammarClusters, _foreignKeysGrammarClusters, _indicesGrammarClusters)
        val _existingGrammarClusters = read(connection, "grammar_clusters")
        if (!_infoGrammarClusters.equals(_existingGrammarClusters)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |grammar_clusters(com.pelrefen.japanese.data.db.entity.GrammarClusterEntity).
                | Expected:
                |${_infoGrammarClusters}
                | Found:
                |${_existingGrammarClusters}
                """.trimMargin())
        }
        // grammar_lessons expects grammar_id as the only key column and a non-unique (cluster_id,
        // cluster_order) index.
        val _columnsGrammarLessons = mutableMapOf<String, TableInfo.Column>()
        _columnsGrammarLessons.put("grammar_id", TableInfo.Column("grammar_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarLessons.put("cluster_id", TableInfo.Column("cluster_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarLessons.put("cluster_order", TableInfo.Column("cluster_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarLessons.put("lesson_order", TableInfo.Column("lesson_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarLessons.put("nuance", TableInfo.Column("nuance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarLessons.put("constraint_subject", TableInfo.Column("constraint_subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarLessons.put("constraint_predicate", TableInfo.Column("constraint_predicate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarLessons.put("register", TableInfo.Column("register", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarLessons.put("collocation", TableInfo.Column("collocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarLessons.put("only_feature", TableInfo.Column("only_feature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGrammarLessons = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGrammarLessons = mutableSetOf<TableInfo.Index>()
        _indicesGrammarLessons.add(TableInfo.Index("index_grammar_lessons_cluster_id_cluster_order", false, listOf("cluster_id", "cluster_order"), listOf("ASC", "ASC")))
        val _infoGrammarLessons = TableInfo("grammar_lessons", _columnsGrammarLessons, _foreignKeysGrammarLessons, _indicesGrammarLessons)
        val _existingGrammarLessons = read(connection, "grammar_lessons")
        if (!_infoGrammarLessons.equals(_existingGrammarLessons)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |grammar_lessons(com.pelrefen.japanese.data.db.entity.GrammarLessonEntity).
                | Expected:
                |${_infoGrammarLessons}
                | Found:
                |${_existingGrammarLessons}
                """.trimMargin())
        }
        val _columnsGrammarDistinctions = mutableMapOf<String, TableInfo.Column>()
        // cluster_id has position 0, so it is an ordinary column; the key is (a_id, b_id) at
        // positions 1 and 2.
        _columnsGrammarDistinctions.put("cluster_id", TableInfo.Column("cluster_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarDistinctions.put("a_id", TableInfo.Column("a_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarDistinctions.put("b_id", TableInfo.Column("b_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarDistinctions.put("difference", TableInfo.Column("difference", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarDistinctions.put("dimension", TableInfo.Column("dimension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGrammarDistinctions = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGrammarDistinctions = mutableSetOf<TableInfo.Index>()
        val _infoGrammarDistinctions = TableInfo("grammar_distinctions", _columnsGrammarDistinctions, _foreignKeysGrammarDistinctions, _indicesGrammarDistinctions)
        val _existingGrammarDistinctions = read(connection, "grammar_distinctions")
        if (!_infoGrammarDistinctions.equals(_existingGrammarDistinctions)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |grammar_distinctions(com.pelrefen.japanese.data.db.entity.GrammarDistinctionEntity).
                | Expected:
                |${_infoGrammarDistinctions}
                | Found:
                |${_existingGrammarDistinctions}
                """.trimMargin())
        }
        // grammar_minimal_pairs expects all text columns to be required and a non-unique
        // (cluster_id, seq) index.
        val _columnsGrammarMinimalPairs = mutableMapOf<String, TableInfo.Column>()
        _columnsGrammarMinimalPairs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarMinimalPairs.put("cluster_id", TableInfo.Column("cluster_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarMinimalPairs.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarMinimalPairs.put("sentence", TableInfo.Column("sentence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarMinimalPairs.put("sentence_cn", TableInfo.Column("sentence_cn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarMinimalPairs.put("fits", TableInfo.Column("fits", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarMinimalPairs.put("not_fits", TableInfo.Column("not_fits", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarMinimalPairs.put("why", TableInfo.Column("why", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGrammarMinimalPairs = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGrammarMinimalPairs = mutableSetOf<TableInfo.Index>()
        _indicesGrammarMinimalPairs.add(TableInfo.Index("index_grammar_minimal_pairs_cluster_id_seq", false, listOf("cluster_id", "seq"), listOf("ASC", "ASC")))
        val _infoGrammarMinimalPairs = TableInfo("grammar_minimal_pairs", _columnsGrammarMinimalPairs, _foreignKeysGrammarMinimalPairs, _indicesGrammarMinimalPairs)
        val _existingGrammarMinimalPairs = read(connection, "grammar_minimal_pairs")
        if (!_infoGrammarMinimalPairs.equals(_existingGrammarMinimalPairs)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |grammar_minimal_pairs(com.pelrefen.japanese.data.db.entity.GrammarMinimalPairEntity).
                | Expected:
                |${_infoGrammarMinimalPairs}
                | Found:
                |${_existingGrammarMinimalPairs}
                """.trimMargin())
        }
        // This is the last table checked; reaching it means the other twenty-nine already matched.
        val _columnsGrammarConceptQuestions = mutableMapOf<String, TableInfo.Column>()
        _columnsGrammarConceptQuestions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarConceptQuestions.put("grammar_id", TableInfo.Column("grammar_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarConceptQuestions.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarConceptQuestions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarConceptQuestions.put("question", TableInfo.Column("question", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarConceptQuestions.put("options", TableInfo.Column("options", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarConceptQuestions.put("answer", TableInfo.Column("answer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrammarConceptQuestions.put("why", TableInfo.Column("why", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGrammarConceptQuestions = mutableSetOf<TableInfo.ForeignKey>()
        val _indicesGrammarConceptQuestions = mutableSetOf<TableInfo.Index>()
        _indicesGrammarConceptQuestions.add(TableInfo.Index("index_grammar_concept_questions_grammar_id_seq", false, listOf("grammar_id", "seq"), listOf("ASC", "ASC")))
        val _infoGrammarConceptQuestions = TableInfo("grammar_concept_questions", _columnsGrammarConceptQuestions, _foreignKeysGrammarConceptQuestions, _indicesGrammarConceptQuestions)
        val _existingGrammarConceptQuestions = read(connection, "grammar_concept_questions")
        if (!_infoGrammarConceptQuestions.equals(_existingGrammarConceptQuestions)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |grammar_concept_questions(com.pelrefen.japanese.data.db.entity.GrammarConceptQuestionEntity).
                | Expected:
                |${_infoGrammarConceptQuestions}
                | Found:
                |${_existingGrammarConceptQuestions}
                """.trimMargin())
        }
        // Reached only after every table matched, so no message is attached to the successful
        // result.
        return RoomOpenDelegate.ValidationResult(true, null)
    }
}
