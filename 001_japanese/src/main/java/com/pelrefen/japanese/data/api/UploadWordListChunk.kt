/*
 * Uploads one chunk of word list items per call.
 */
package com.pelrefen.japanese.data.api

suspend fun SyncService.uploadWordListChunk(
    token: String,
    index: Int,
    listDtos: List<WordListSync>,
    chunk: List<WordListItemSync>,
) {
    // Example: index 2 sends only its chunk, with empty list definitions.
    apiService.syncWordListsUpload(
        "Bearer $token",
        WordListSyncRequest(
            // The list definitions are sent only with the first chunk of items.
            if (index == 0) listDtos else emptyList(),
            chunk,
        ),
    )
}
