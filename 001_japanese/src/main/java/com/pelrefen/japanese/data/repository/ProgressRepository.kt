/*
 * Passes guest word progress reads and the full reset straight to ProgressDao, with no caching or
 * transformation.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.entity.GuestWordProgress

class ProgressRepository(private val db: AppDatabase) {
    /**
     * The DAO is taken once at construction and reused for every call.
     */
    private val progressDao: ProgressDao = db.progressDao()

    suspend fun getProgress(wordId: Long): GuestWordProgress? = progressDao.getProgress(wordId)

    suspend fun getAllProgress(): List<GuestWordProgress> = progressDao.getAllProgress()

    suspend fun getMasteredWordIds(): List<Long> = progressDao.getMasteredWordIds()

    suspend fun getMistakeWordIds(): List<Long> = progressDao.getMistakeWordIds()

    suspend fun clearAllProgress() {
        progressDao.clearAll()
    }
}
