/*
 * Suspends the quitting caller until the upload job finishes, normally or by cancellation.
 */
package com.pelrefen.japanese.desktop

import kotlinx.coroutines.Job

    /**
     * 退出前等待云端上传任务结束。
     */
    suspend fun joinUploadOnQuit(upload: Job) {
        upload.join()
    }
