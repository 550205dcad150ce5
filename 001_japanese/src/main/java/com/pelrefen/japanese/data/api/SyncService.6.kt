/*
 * Uploads pending word lists and their items to the server, then records them as synced. The path
 * is: get the token, take one timestamp, read pending lists and items, turn them into sync
 * objects, send the items in chunks, check the session, then mark every touched list with that
 * timestamp.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.repository.SyncMergeStore
import com.pelrefen.japanese.service.AuthService
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncService(
    private val db: AppDatabase,
    private val authService: AuthService,
    private val chunkSize: Int,
    private val mergeStore: SyncMergeStore,
) {

    /** 上传待同步的词表及其条目。 */
    suspend fun uploadWordLists() {
        // Returns quietly when syncing is not allowed or no owned token is available.
        if (!maySync()) return
        val token = authService.ownedSyncToken() ?: return
        withContext(Dispatchers.IO) {
            // This single timestamp is used both to prepare the sync columns and to mark the lists
            // synced.
            val now = OffsetDateTime.now().toString()
            mergeStore.ensureListSyncColumns(now)
            // Lists with a null or blank uuid are left out, and so are items whose wordId is zero
            // or negative.
            val pendingLists = db.contentMetaDao().listsPendingSync().filter { !it.uuid.isNullOrBlank() }
            val pendingItems = mergeStore.itemsPendingSync().filter { it.second.wordId > 0 }
            if (pendingLists.isEmpty() && pendingItems.isEmpty()) return@withContext
            val listDtos =
                pendingLists.map {
                    WordListSync(
                        id = it.uuid ?: "",
                        title = it.name,
                        icon = it.icon,
                        sortOrder = it.sortOrder,
                        source = it.source ?: "user",
                        createdAt = toServerTime(it.createdAt.ifBlank { null }),
                        updatedAt = toServerTime(it.updatedAt),
                        deletedAt = toServerTime(it.deletedAt),
                    )
                }
            val itemDtos =
                pendingItems.map { (listUuid, i) ->
                    WordListItemSync(
                        listId = listUuid,
                        wordId = i.wordId,
                        addedAt = toServerTime(i.addedAt.ifBlank { null }),
                        updatedAt = toServerTime(i.updatedAt),
                        deletedAt = toServerTime(i.deletedAt),
                    )
                }
            // 没有条目时仍发送一个空分块，以便词表本身也能上传
            val chunks = if (itemDtos.isEmpty()) listOf(emptyList()) else itemDtos.chunked(chunkSize)
            // Every chunk carries the full list set. For example, 250 items with chunkSize 100
            // give three calls, with 100, 100 and 50 items.
            chunks.forEachIndexed { index, chunk ->
                syncCall(token) { uploadChunk(token, index, listDtos, chunk) }
            }
            // Collects list uuids from pending lists and from the parent lists of pending items,
            // each only once.
            val touched = (pendingLists.map { it.uuid ?: "" } + pendingItems.map { it.first }).distinct()
            // Marking happens only after all chunks and this check return, so an exception leaves
            // everything pending.
            checkSession(token)
            mergeStore.markListsSynced(touched, now)
        }
    }

}
