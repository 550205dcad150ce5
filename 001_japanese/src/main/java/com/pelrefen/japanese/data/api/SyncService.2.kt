/*
 * Runs the upload steps only when syncing is allowed and a non-blank access token exists, holding
 * a mutex so concurrent callers run the sequence one at a time.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.service.AuthService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncService(
    private val authService: AuthService,
) {
    private val syncMutex = Mutex()

    /**
     * 允许同步且访问令牌存在时，在互斥锁内依次上传全部数据、词单与干预。
     */
    suspend fun uploadLatest(): Result<Unit> {
        // A skipped sync still returns success, so callers cannot tell it apart from a finished
        // upload.
        if (!maySync()) return Result.success(Unit)
        val accessToken = authService.getAccessToken()
        if (accessToken.isNullOrBlank()) return Result.success(Unit)
        // An exception from any step becomes a failure result, and the steps after it do not run.
        return syncMutex.withLock { runCatching { uploadAll(); uploadWordLists(); uploadInterventions() } }
    }

}
