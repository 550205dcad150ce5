/*
 * Manages user-added custom words through the content meta DAO. Inserts are deduplicated by
 * trimmed surface and stamped with a creation time. Lookups by list and delete accept either a
 * database id or an id that CustomWord.customWordId maps back to one. The DAO is fetched from the
 * database on each access rather than held.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.dao.ContentMetaDao
import com.pelrefen.japanese.data.db.entity.CustomWord
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 自定义生词的增删查入口，底层读写 [ContentMetaDao]。
 */
class CustomWordStore(
    private val db: AppDatabase
) {
    private val dao get() = db.contentMetaDao()
    private val formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    /**
     * 添加生词。
     * - 已存在相同 [surface] 时返回已存在的行，不重复插入。
     * - 返回最终落库的行（含主键）。
     */
    suspend fun insert(
        surface: String,
        reading: String?,
        meaning: String?,
        source: String,
        note: String? = null
    ): CustomWord {
        val cleanSurface = surface.trim()
        // Trimming happens before the duplicate check, so " 猫 " and "猫" count as the same word; a
        // blank surface throws IllegalArgumentException.
        require(cleanSurface.isNotEmpty()) { "surface 不能为空" }

        // An existing row comes back unchanged, so the reading, meaning and note passed in this
        // call are dropped.
        dao.customWordBySurface(cleanSurface)?.let { return it }

        val now = LocalDateTime.now().format(formatter)
        val row = CustomWord(
            surface = cleanSurface,
            reading = reading?.trim()?.takeIf { it.isNotEmpty() },
            meaning = meaning?.trim()?.takeIf { it.isNotEmpty() },
            note = note,
            source = source,
            createdAt = now
        )
        val id = dao.insertCustomWord(row)
        // The generated primary key is copied in so callers get the stored row without a second
        // query.
        return row.copy(id = id)
    }

    suspend fun byId(id: Long): CustomWord? = dao.customWord(id)

    suspend fun byIds(ids: List<Long>): List<CustomWord> {
        // 调用方可能传 DB id 也可能传虚拟 wordId，这里统一收敛到 DB id 再查。
        val normalizedIds = ids
            .map { CustomWord.customWordId(it) ?: it }
            .filter { it > 0L }
            .distinct()
        // Non-positive ids are filtered out, repeated ids keep only their first position, and ids
        // with no row are skipped silently.
        if (normalizedIds.isEmpty()) return emptyList()
        // 按调用方传入的 id 顺序回填结果。
        val byId = dao.customWords(normalizedIds).associateBy { it.id }
        return normalizedIds.mapNotNull { byId[it] }
    }

    suspend fun inList(listId: Long): List<CustomWord> = dao.customWordsInList(listId)

    suspend fun delete(id: Long) {
        // Same id normalization as byIds, but without the positive-id filter.
        val customId = CustomWord.customWordId(id) ?: id
        dao.deleteCustomWord(customId)
    }
}
