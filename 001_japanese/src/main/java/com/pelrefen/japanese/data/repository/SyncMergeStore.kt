/*
 * Merges local word lists and their items with a remote copy by running prepared SQL directly on
 * Room's reader and writer connections. ensureListSyncColumns fills in missing list uuids and
 * updated_at stamps, so it belongs before itemsPendingSync, which skips lists without a uuid. Each
 * pending item is paired with its list's uuid. Remote values come back through
 * updateListFromRemote and updateItemFromRemote, and markListsSynced sets synced_at, which shrinks
 * the next pending query.
 */
package com.pelrefen.japanese.data.repository

import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.WordListItem
import java.util.UUID

/**
 * 云同步合并用到的 Room 只读/写入辅助，直接执行 SQL。
 */
internal class SyncMergeStore(private val db: AppDatabase) {

    suspend fun ensureListSyncColumns(nowIso: String) {
        db.useWriterConnection { c ->
            val ids = ArrayList<Long>()
            c.usePrepared("SELECT id FROM word_lists WHERE uuid IS NULL OR uuid = ''") { st ->
                while (st.step()) ids.add(st.getLong(0))
            }
            for (id in ids) {
                // A statement is prepared per id, and each list gets its own fresh random UUID.
                c.usePrepared("UPDATE word_lists SET uuid = ? WHERE id = ?") { st ->
                    val u = UUID.randomUUID().toString()
                    st.bindText(1, u)
                    st.bindLong(2, id)
                    st.step()
                }
            }
            // Empty created_at becomes NULL via NULLIF, so COALESCE uses nowIso; a list with
            // created_at '' and no updated_at gets updated_at = nowIso.
            c.usePrepared(
                "UPDATE word_lists SET updated_at = COALESCE(NULLIF(created_at, ''), ?) WHERE updated_at IS NULL",
            ) { st ->
                st.bindText(1, nowIso)
                st.step()
            }
            // Same backfill for items, falling back from added_at to nowIso; rows that already
            // have updated_at are untouched.
            c.usePrepared(
                "UPDATE word_list_items SET updated_at = COALESCE(NULLIF(added_at, ''), ?) WHERE updated_at IS NULL",
            ) { st ->
                st.bindText(1, nowIso)
                st.step()
            }
        }
    }

    suspend fun itemsPendingSync(): List<Pair<String, WordListItem>> {
        val out = ArrayList<Pair<String, WordListItem>>()
        // An item is pending when its list was never synced, it has no updated_at, or its
        // updated_at sorts after the list's synced_at; the stamps are compared as text.
        db.useReaderConnection { c ->
            c.usePrepared(
                "SELECT l.uuid, i.id, i.list_id, i.word_id, i.added_at, i.updated_at, i.deleted_at FROM word_list_items i JOIN word_lists l ON l.id = i.list_id WHERE l.uuid IS NOT NULL AND (l.synced_at IS NULL OR i.updated_at IS NULL OR i.updated_at > l.synced_at)",
            ) { st ->
                while (st.step()) {
                    // Never null here, since the query keeps only lists whose uuid is not NULL.
                    val lu = st.getText(0)
                    // A NULL added_at becomes an empty string, while NULL updated_at and
                    // deleted_at stay null.
                    val item = WordListItem(
                        id = st.getLong(1),
                        listId = st.getLong(2),
                        wordId = st.getLong(3),
                        addedAt = if (st.isNull(4)) "" else st.getText(4),
                        updatedAt = if (st.isNull(5)) null else st.getText(5),
                        deletedAt = if (st.isNull(6)) null else st.getText(6),
                    )
                    out.add(lu to item)
                }
            }
        }
        return out
    }

    suspend fun updateListFromRemote(
        localId: Long,
        name: String,
        icon: String?,
        sortOrder: Int,
        updatedAt: String?,
        deletedAt: String?,
        syncedAt: String,
    ) {
        db.useWriterConnection { c ->
            c.usePrepared(
                "UPDATE word_lists SET name = ?, icon = ?, sort_order = ?, updated_at = ?, deleted_at = ?, synced_at = ? WHERE id = ?",
            ) { st ->
                st.bindText(1, name)
                // Nullable values are bound as SQL NULL rather than as text.
                if (icon == null) st.bindNull(2) else st.bindText(2, icon)
                st.bindLong(3, sortOrder.toLong())
                if (updatedAt == null) st.bindNull(4) else st.bindText(4, updatedAt)
                if (deletedAt == null) st.bindNull(5) else st.bindText(5, deletedAt)
                st.bindText(6, syncedAt)
                st.bindLong(7, localId)
                st.step()
            }
        }
    }

    /**
     * Returns the first row for the list and word pair, or null; soft-deleted rows with deleted_at
     * set are still returned.
     */
    suspend fun listItem(listId: Long, wordId: Long): WordListItem? {
        var out: WordListItem? = null
        db.useReaderConnection { c ->
            c.usePrepared(
                "SELECT id, list_id, word_id, added_at, updated_at, deleted_at FROM word_list_items WHERE list_id = ? AND word_id = ? LIMIT 1",
            ) { st ->
                st.bindLong(1, listId)
                st.bindLong(2, wordId)
                if (st.step()) {
                    out = WordListItem(
                        id = st.getLong(0),
                        listId = st.getLong(1),
                        wordId = st.getLong(2),
                        addedAt = if (st.isNull(3)) "" else st.getText(3),
                        updatedAt = if (st.isNull(4)) null else st.getText(4),
                        deletedAt = if (st.isNull(5)) null else st.getText(5),
                    )
                }
            }
        }
        return out
    }

    /**
     * Both stamps are overwritten. A null updatedAt makes the item pending again, because the
     * pending query matches NULL updated_at.
     */
    suspend fun updateItemFromRemote(itemId: Long, updatedAt: String?, deletedAt: String?) {
        db.useWriterConnection { c ->
            c.usePrepared(
                "UPDATE word_list_items SET updated_at = ?, deleted_at = ? WHERE id = ?",
            ) { st ->
                if (updatedAt == null) st.bindNull(1) else st.bindText(1, updatedAt)
                if (deletedAt == null) st.bindNull(2) else st.bindText(2, deletedAt)
                st.bindLong(3, itemId)
                st.step()
            }
        }
    }

    suspend fun markListsSynced(uuids: List<String>, at: String) {
        // An empty list returns before any writer connection is taken.
        if (uuids.isEmpty()) return
        db.useWriterConnection { c ->
            for (uuid in uuids) {
                // One update per uuid; a uuid with no matching list changes nothing.
                c.usePrepared("UPDATE word_lists SET synced_at = ? WHERE uuid = ?") { st ->
                    st.bindText(1, at)
                    st.bindText(2, uuid)
                    st.step()
                }
            }
        }
    }
}
