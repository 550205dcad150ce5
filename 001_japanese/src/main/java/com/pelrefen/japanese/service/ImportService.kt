/*
 * Imports parsed entries into a word list, creating the list unless an existing id is given.
 * importEntries runs ImportMatcher, adds dictionary hits by word id, and saves misses as custom
 * words before adding them. A set of ids rejects repeats, failures count as skips instead of
 * throwing, and the list's sync fields are filled before the summary is returned.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.repository.CustomWordStore
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * 把解析好的 [ImportEntry] 写入单词表：
 *
 * - **建新列表 / 给已有列表追加** —— [importEntries] 统一处理：命中词库的项直接挂到列表，
 *   未命中项记为“自建词”后再挂上。
 * - 列表本身会填上同步字段（uuid、更新时间、来源）。
 */
class ImportService(private val app: AppContainer) {

    private val customWords = CustomWordStore(app.database)

    /**
     * The first lookup matches kanji together with its reading; the second matches kanji alone.
     */
    private val matcher = ImportMatcher(
        { kanji, kana -> app.wordRepository.findWordWithReading(kanji, kana) },
        { kanji -> app.wordRepository.findWordExact(kanji) },
    )

    /**
     * 把 [entries] 写入一个单词表：
     * - [existingListId] 为 null 时用 [listName] 建一个新列表（名字为空白时用默认名）；
     *   否则往那个已有列表追加。
     * - 通过 [ImportMatcher] 匹配每条 item；已在列表中或写入失败的项计入 skipped。
     * - 无论新建还是追加，最后都会通过 [ensureContentMeta] 给列表本身填同步字段。
     */
    suspend fun importEntries(
        entries: List<ImportEntry>,
        listName: String,
        source: String,
        existingListId: Long? = null,
    ): ImportSummary {
        val matchResult = matcher.match(entries)
        // A blank or whitespace-only name falls back to a prefix plus the current month-day and
        // hour-minute. The cleaned name is reported even when appending, though an existing list
        // is not renamed.
        val cleanName = listName.trim().ifBlank { defaultListName(source) }
        val targetListId = existingListId ?: createList(cleanName, source)

        // The set is seeded with the list's current items, and add() both checks and records
        // membership. If one word appears twice in the entries, the second copy counts as skipped.
        val preExistingMembership = app.wordRepository.getWordListItemIds(targetListId).toHashSet()

        var matched = 0
        var custom = 0
        // Starts from the entries the matcher itself already skipped.
        var skipped = matchResult.skipped

        for ((_, word) in matchResult.matched) {
            // 已在列表中的词不再重复添加，计入 skipped
            if (!preExistingMembership.add(word.id)) { skipped += 1; continue }
            // A failed insert becomes a skip instead of aborting the rest of the import.
            val inserted = runCatching { app.wordRepository.addToWordList(targetListId, word.id) }.isSuccess
            if (inserted) matched += 1 else skipped += 1
        }

        for (entry in matchResult.unmatched) {
            val listWord = runCatching {
                customWords.insert(
                    entry.surface,
                    entry.reading,
                    entry.meaning,
                    source,
                )
            }.getOrNull()
            // A custom word that could not be stored is skipped and never added to the list.
            if (listWord == null) { skipped += 1; continue }
            // Custom word ids are checked against the same membership set as dictionary words.
            if (!preExistingMembership.add(listWord.listWordId)) { skipped += 1; continue }
            runCatching {
                app.wordRepository.addToWordList(targetListId, listWord.listWordId)
            }.onSuccess { custom += 1 }.onFailure { skipped += 1 }
        }

        // 追加导入时也给列表本身重新填同步字段
        ensureContentMeta(targetListId, source)
        return ImportSummary(
            listId = targetListId,
            listName = cleanName,
            matched = matched,
            custom = custom,
            skipped = skipped,
        )
    }

    /**
     * 按来源选图标建一个新单词表，随后由 [ensureContentMeta] 填上同步字段。
     */
    private suspend fun createList(name: String, contentSource: String): Long {
        val icon = iconFor(contentSource)
        val listId = app.wordRepository.createWordList(name, icon)
        ensureContentMeta(listId, contentSource)
        return listId
    }

    /**
     * 给 [listId] 填上同步字段（新生成的 uuid、当前时间、[contentSource]）；失败时忽略。
     */
    private suspend fun ensureContentMeta(listId: Long, contentSource: String) {
        // Any exception is swallowed, so a metadata failure never fails the import. Each call
        // writes a fresh uuid and timestamp.
        runCatching {
            val meta = app.database.contentMetaDao()
            val uuid = UUID.randomUUID().toString()
            val now = LocalDateTime.now().format(SYNC_TIMESTAMP_FMT)
            meta.fillListSyncFields(listId, uuid, now, contentSource)
        }
    }

    companion object {
        const val SOURCE_CSV = "import_csv"
        const val SOURCE_APKG = "import_apkg"

        private val SYNC_TIMESTAMP_FMT: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

        /**
         * Any source other than SOURCE_APKG, including unknown ones, gets the document icon.
         */
        fun iconFor(source: String): String =
            if (source == SOURCE_APKG) "📦" else "📄"

        fun defaultListName(source: String): String {
            val prefix = if (source == SOURCE_APKG) "Anki 导入" else "导入"
            val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
            return "$prefix $now"
        }
    }
}
