/*
 * Keeps a per-day record of which words were learned or reviewed, in a daily_words table keyed by
 * date and word id. Every public method first calls ensureTable, which creates the table once per
 * instance and, only when the table did not exist before, backfills it from review_log. The record
 * and merge methods write through the writer connection, and the rest read through the reader
 * connection. The reviewed-mistake count joins against guest_word_progress.
 */
package com.pelrefen.japanese.data.repository

import androidx.room.PooledConnection
import androidx.room.Transactor
import androidx.room.execSQL
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import com.pelrefen.japanese.data.db.AppDatabase
import java.time.LocalDate

/** 「日词」日历:某天学习 / 复习过哪些词。kind:learned(首次学,取最早)/ reviewed。 */
class DailyWordsStore(private val db: AppDatabase) {

    data class Entry(val date: String, val wordId: Long, val kind: String)

    /**
     * Set only after ensureTable completes; volatile so a true value written on one thread is seen
     * by later callers on others.
     */
    @Volatile private var ready = false

    /** 幂等建表;用 sqlite_master 判断是否首次创建,只在新库上从 review_log 回填历史(之后读新表)。 */
    internal suspend fun ensureTable() {
        if (ready) return
        db.useWriterConnection { c ->
            val existed = c.usePrepared(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'daily_words'"
            ) { it.step() }
            c.execSQL(
                """CREATE TABLE IF NOT EXISTS daily_words (
    date TEXT NOT NULL, word_id INTEGER NOT NULL, kind TEXT NOT NULL,
    PRIMARY KEY (date, word_id)
)"""
            )
            if (!existed) {
                // MIN per content_id gives one learned row per word on its earliest local day: a
                // word answered on the 3rd and the 5th is learned on the 3rd only.
                c.execSQL(
                    """INSERT OR IGNORE INTO daily_words (date, word_id, kind)
SELECT date(MIN(client_occurred_at), 'localtime'), content_id, 'learned' FROM review_log
WHERE question_type IN ('classic', 'simple', 'spell', 'dictation', 'workout')
GROUP BY content_id"""
                )
                // Runs after the learned backfill, so INSERT OR IGNORE keeps the learned row on
                // the day a word was first studied rather than adding a reviewed one there.
                c.execSQL(
                    """INSERT OR IGNORE INTO daily_words (date, word_id, kind)
SELECT DISTINCT date(client_occurred_at, 'localtime'), content_id, 'reviewed' FROM review_log
WHERE question_type IN ('classic', 'simple', 'spell', 'dictation', 'workout', 'review', 'grind')"""
                )
            }
        }
        ready = true
    }

    /** 记录一次处置:该词当天首次记录时写入 [kind],已有记录则忽略;返回是否新插入。 */
    suspend fun record(date: String, wordId: Long, kind: String): Boolean {
        ensureTable()
        return db.useWriterConnection { c ->
            c.usePrepared(
                "INSERT OR IGNORE INTO daily_words(date, word_id, kind) VALUES (?, ?, ?)"
            ) { st ->
                st.bindText(1, date)
                st.bindLong(2, wordId)
                st.bindText(3, kind)
                st.step()
            }
            // changes() counts rows changed by the last statement on this connection: 1 when the
            // row was inserted, 0 when the primary key already existed and the insert was ignored.
            c.usePrepared("SELECT changes()") { it.step() && it.getLong(0) == 1L }
        }
    }

    /**
     * Same insert as [record], but on a connection the caller holds inside its own transaction, so
     * the row commits or rolls back with the caller's other writes. [ensureTable] must have run
     * first. Returns whether the row was newly inserted.
     */
    internal suspend fun insertInTransaction(conn: PooledConnection, date: String, wordId: Long, reviewed: Boolean): Boolean {
        conn.usePrepared(
            "INSERT OR IGNORE INTO daily_words(date, word_id, kind) VALUES (?, ?, ?)"
        ) { st ->
            st.bindText(1, date)
            st.bindLong(2, wordId)
            st.bindText(3, if (reviewed) "reviewed" else "learned")
            st.step()
        }
        return conn.usePrepared("SELECT changes()") { it.step() && it.getLong(0) == 1L }
    }

    suspend fun all(): List<Entry> {
        ensureTable()
        return db.useReaderConnection { c ->
            c.usePrepared("SELECT date,word_id,kind FROM daily_words WHERE word_id > 0 ORDER BY date DESC,word_id") { st ->
                buildList {
                    while (st.step()) add(Entry(st.getText(0), st.getLong(1), st.getText(2)))
                }
            }
        }
    }

    /** 合并外部记录;同日同词冲突时 learned 优先。 */
    suspend fun merge(entries: List<Entry>) {
        ensureTable()
        db.useWriterConnection { c ->
            c.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
                entries.forEach {
                    // A failing require or an unparsable date throws inside the transaction, so
                    // none of the entries from this call are kept.
                    require(it.wordId > 0 && it.kind in listOf("learned", "reviewed"))
                    LocalDate.parse(it.date)
                    // On a clash, learned wins whichever side has it: an existing reviewed row
                    // plus an incoming learned entry becomes learned, while reviewed plus reviewed
                    // stays reviewed.
                    c.usePrepared(
                        """INSERT INTO daily_words(date,word_id,kind) VALUES (?,?,?)
                        ON CONFLICT(date,word_id) DO UPDATE SET kind=CASE
                        WHEN daily_words.kind='learned' OR excluded.kind='learned' THEN 'learned' ELSE 'reviewed' END"""
                    ) { st -> st.bindText(1, it.date); st.bindLong(2, it.wordId); st.bindText(3, it.kind); st.step() }
                }
            }
        }
    }

    /** 某天的词 ID,kind=null 取全部(learned+reviewed)。 */
    suspend fun wordIds(date: String, kind: String? = null): List<Long> {
        ensureTable()
        val sql = if (kind == null) "SELECT word_id FROM daily_words WHERE date = ?"
                  else "SELECT word_id FROM daily_words WHERE date = ? AND kind = ?"
        return db.useReaderConnection { c ->
            c.usePrepared(sql) { st ->
                st.bindText(1, date)
                // The second placeholder exists only in the kind-filtered query.
                if (kind != null) st.bindText(2, kind)
                buildList { while (st.step()) add(st.getLong(0)) }
            }
        }
    }

    /** 该天“复习过”的词中,当前错判数大于 0 的个数。 */
    suspend fun reviewedMistakeCount(date: String): Int {
        ensureTable()
        return db.useReaderConnection { c ->
            c.usePrepared(
                """SELECT COUNT(*) FROM daily_words d JOIN guest_word_progress p ON p.word_id = d.word_id
WHERE d.date = ? AND d.kind = 'reviewed' AND p.incorrect_count > 0"""
            ) { st ->
                st.bindText(1, date)
                // COUNT(*) always yields one row; the 0 fallback covers a failed step.
                if (st.step()) st.getLong(0).toInt() else 0
            }
        }
    }
}
