/*
 * Downloads word lists and their items from the server starting at a stored cursor, inserts rows
 * it has never seen, and passes remote changes newer than the local copy to the merge store. Lists
 * are handled before items so each item can resolve its list UUID to a local list id. checkSession
 * is called before every merge update and before the new cursor is saved.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordListItem
import com.pelrefen.japanese.data.repository.SyncMergeStore
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.AuthService
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncService(
    private val db: AppDatabase,
    private val authService: AuthService,
    prefs: KeyValueStore?,
    private val mergeStore: SyncMergeStore = NoopSyncMergeStore,
) {
    /**
     * When prefs is null, no cursor is ever read or stored, so every download starts from 0.
     */
    private val prefs = prefs
    private val api = ApiClient.apiService

    suspend fun downloadWordLists() {
        if (!maySync()) return
        val token = authService.ownedSyncToken() ?: return

        // All database and network work in this call runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val cursor = prefs?.getLong("sync_word_lists_cursor", 0L) ?: 0L
            val data = syncCall(token) { api.downloadWordLists(token, cursor) }
            // One timestamp per run is used both as syncedAt and as the default for missing remote
            // dates.
            val now = OffsetDateTime.now().toString()
            val wordDao = db.wordDao()
            val metaDao = db.contentMetaDao()

            data.lists.orEmpty().forEach { remote ->
                if (remote.uuid.isBlank()) return@forEach
                val local = metaDao.listByUuid(remote.uuid)
                if (local == null) {
                    // A remote tombstone with no local row is skipped rather than inserted as a
                    // deleted list.
                    if (remote.deleted_at != null) return@forEach
                    wordDao.insertWordList(
                        WordList(
                            name = remote.name,
                            icon = remote.icon,
                            sortOrder = remote.sort_order,
                            createdAt = remote.created_at ?: now,
                            uuid = remote.uuid,
                            updatedAt = remote.updated_at ?: now,
                            deletedAt = null,
                            source = remote.source,
                            syncedAt = now,
                        )
                    )
                } else if (isRemoteNewer(remote.updated_at, local.updatedAt)) {
                    checkSession(token)
                    mergeStore.updateListFromRemote(
                        localId = local.id,
                        name = remote.name,
                        icon = remote.icon,
                        sortOrder = remote.sort_order,
                        remoteUpdatedAt = remote.updated_at,
                        deletedAt = remote.deleted_at,
                        syncedAt = now,
                    )
                }
            }

            // Caches list UUID to local id so repeated items of one list need a single lookup.
            val listIds = HashMap<String, Long>()
            data.items.orEmpty().forEach { remote ->
                if (remote.word_id <= 0) return@forEach
                val listId = listIds.getOrPut(remote.list_uuid) {
                    // If the list is not found, return@forEach skips the item before getOrPut
                    // stores anything, so that UUID is looked up again for every later item.
                    metaDao.listByUuid(remote.list_uuid)?.id ?: return@forEach
                }
                val local = mergeStore.listItem(listId, remote.word_id)
                if (local == null) {
                    if (remote.deleted_at != null) return@forEach
                    wordDao.insertWordListItem(
                        WordListItem(
                            listId = listId,
                            wordId = remote.word_id,
                            addedAt = remote.added_at ?: now,
                            updatedAt = remote.updated_at ?: now,
                        )
                    )
                } else if (isRemoteNewer(remote.updated_at, local.updatedAt)) {
                    checkSession(token)
                    mergeStore.updateItemFromRemote(local.id, remote.updated_at, remote.deleted_at)
                }
            }

            checkSession(token)
            // The cursor is saved only after every list and item has been handled, so an exception
            // earlier keeps the old cursor and the next run asks from the old position; a null
            // cursor leaves it unchanged.
            data.cursor?.let { prefs?.edit()?.putLong("sync_word_lists_cursor", it)?.apply() }
        }
    }

}
