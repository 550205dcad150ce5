/*
 * Serves kanji details from an SQLite database bundled as an asset: on first use the asset is
 * copied to the database path, but only when its SHA-256 differs from the stamp saved beside the
 * copy. One shared read connection is then opened and kept. card assembles a full KanjiCard from
 * four queries and keeps recent cards in a small LRU cache. inWord and its two wrappers look up
 * one kanji's reading within a given word. All queries run on Dispatchers.IO and lock the
 * connection, so concurrent coroutines never use it at once.
 */
package com.pelrefen.japanese.data.db

import androidx.sqlite.SQLiteConnection
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.PlatformContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object KanjiInfoStore {
    const val ASSET_NAME = "kanji_info.db"
    private const val TAG = "KanjiInfoStore"

    /** 「々」是叠字符而非汉字。 */
    private const val ITERATION_MARK = '々'

    /**
     * Accepts code units in the CJK Extension A, Unified Ideographs and Compatibility Ideographs
     * blocks, except the iteration mark; e.g. '日' (0x65E5) is accepted, while '々' and kana are
     * not.
     */
    fun isKanji(character: Char): Boolean =
        character != ITERATION_MARK && (
            character.code in 0x3400..0x4DBF ||
                character.code in 0x4E00..0x9FFF ||
                character.code in 0xF900..0xFAFF
            )

    /**
     * Returns null for non-kanji, an unopenable database, a kanji with no row in kanji, or a
     * failed query; only successful loads are cached.
     */
    suspend fun card(context: PlatformContext, kanji: Char): KanjiCard? = withContext(Dispatchers.IO) {
        if (!isKanji(kanji)) return@withContext null
        synchronized(cache) { cache[kanji] }?.let { return@withContext it }
        val db = openDatabase(context) ?: return@withContext null
        try {
            // The single shared connection is locked for the whole multi-statement load, so other
            // coroutines cannot interleave their statements with it.
            val loaded = synchronized(db) { loadCard(db, kanji) } ?: return@withContext null
            synchronized(cache) { cache[kanji] = loaded }
            loaded
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.e(TAG, "card query failed for $kanji", e)
            null
        }
    }

    suspend fun inWord(context: PlatformContext, kanji: Char, wordId: Long): KanjiInWord? = withContext(Dispatchers.IO) {
        if (!isKanji(kanji)) return@withContext null
        val db = openDatabase(context) ?: return@withContext null
        try {
            synchronized(db) {
                db.prepare("SELECT reading, kind, actual FROM kanji_word WHERE kanji = ? AND word_id = ? LIMIT 1").use { st ->
                    RawSqlite.bindAll(st, kanji.toString(), wordId)
                    if (!st.step()) return@use null
                    // A kind text that KanjiReadingKind.fromRaw does not recognise yields null,
                    // the same as a missing row.
                    val kind = KanjiReadingKind.fromRaw(st.getText(1)) ?: return@use null
                    KanjiInWord(
                        kanji = kanji,
                        reading = st.getText(0),
                        kind = kind,
                        actual = st.getText(2),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.e(TAG, "inWord query failed for $kanji/$wordId", e)
            null
        }
    }

    /** 某个汉字在这条词里的读音。 */
    suspend fun readingInWord(context: PlatformContext, kanji: Char, wordId: Int): String? =
        inWord(context, kanji, wordId.toLong())?.reading

    /** 词内出现的每个汉字（去重、保序）在这条词里的读音。 */
    suspend fun kanjiInWord(context: PlatformContext, headword: String, wordId: Long): List<KanjiInWord> {
        // add returns false for a repeat, so "日日" triggers one lookup, and the result keeps
        // first-appearance order.
        val seen = LinkedHashSet<Char>()
        val result = mutableListOf<KanjiInWord>()
        for (character in headword) {
            if (!isKanji(character) || !seen.add(character)) continue
            inWord(context, character, wordId)?.let(result::add)
        }
        return result
    }

    /**
     * The header query decides existence: with no kanji row the method returns null before the
     * word, homophone and reading queries run.
     */
    private fun loadCard(db: SQLiteConnection, kanji: Char): KanjiCard? {
        val key = kanji.toString()

        val header = db.prepare(
            "SELECT level, strokes, word_count, on_all, kun_all FROM kanji WHERE kanji = ?"
        ).use { st ->
            RawSqlite.bindAll(st, key)
            if (!st.step()) return null
            KanjiCard(
                kanji = kanji,
                level = if (st.isNull(0)) null else st.getText(0),
                strokes = if (st.isNull(1)) null else st.getLong(1).toInt(),
                wordCount = st.getLong(2).toInt(),
                onAll = if (st.isNull(3)) "" else st.getText(3),
                kunAll = if (st.isNull(4)) "" else st.getText(4),
                groups = emptyList(),
            )
        }

        // The key is (reading, kind text), so the same reading used as both on and kun keeps
        // separate word lists; groups look it up with kind.raw.
        val wordsByReading = mutableMapOf<Pair<String, String>, MutableList<KanjiWordEntry>>()
        db.prepare(
            "SELECT reading, kind, word_id, actual, level FROM kanji_word " +
                "WHERE kanji = ? ORDER BY sort, word_id"
        ).use { st ->
            RawSqlite.bindAll(st, key)
            while (st.step()) {
                wordsByReading.getOrPut(st.getText(0) to st.getText(1)) { mutableListOf() }.add(
                    KanjiWordEntry(
                        wordId = st.getLong(2),
                        actual = st.getText(3),
                        level = if (st.isNull(4)) null else st.getText(4),
                    )
                )
            }
        }

        // Keyed by reading alone, because only on-reading groups receive homophones below.
        val homophones = mutableMapOf<String, MutableList<KanjiHomophone>>()
        db.prepare(
            "SELECT reading, other, other_level FROM kanji_homophone WHERE kanji = ? ORDER BY sort"
        ).use { st ->
            RawSqlite.bindAll(st, key)
            while (st.step()) {
                homophones.getOrPut(st.getText(0)) { mutableListOf() }.add(
                    KanjiHomophone(
                        other = st.getText(1),
                        otherLevel = if (st.isNull(2)) null else st.getText(2),
                    )
                )
            }
        }

        val groups = mutableListOf<KanjiReadingGroup>()
        db.prepare(
            "SELECT reading, kind, label, word_count FROM kanji_reading WHERE kanji = ? ORDER BY sort"
        ).use { st ->
            RawSqlite.bindAll(st, key)
            while (st.step()) {
                val reading = st.getText(0)
                // Reading rows whose kind is not recognised are skipped, and so are their words.
                val kind = KanjiReadingKind.fromRaw(st.getText(1)) ?: continue
                groups += KanjiReadingGroup(
                    reading = reading,
                    kind = kind,
                    label = st.getText(2),
                    wordCount = st.getLong(3).toInt(),
                    words = wordsByReading[reading to kind.raw].orEmpty(),
                    homophones = if (kind == KanjiReadingKind.ON) homophones[reading].orEmpty() else emptyList(),
                )
            }
        }

        // The header was built before the groups existed, so the groups are attached through copy.
        return header.copy(groups = groups)
    }

    /**
     * Double-checked: the unlocked read serves the common case, and the locked re-check stops two
     * threads from both copying and opening.
     */
    private fun openDatabase(context: PlatformContext): SQLiteConnection? {
        database?.let { return it }
        synchronized(this) {
            database?.let { return it }
            return try {
                val dbFile = File(context.databasePath(ASSET_NAME))
                ensureFreshCopy(context, dbFile)
                RawSqlite.open(dbFile.absolutePath, true).also { database = it }
            } catch (e: Exception) {
                AppLog.e(TAG, "failed to open $ASSET_NAME", e)
                null
            }
        }
    }

    /**
     * 比对 asset 内 DB 的 sha256 与上次落盘时记录的 sha256：不同就覆盖，相同就复用。
     */
    private fun ensureFreshCopy(context: PlatformContext, dbFile: File) {
        // The stamp holds the hex hash of the asset that was last copied successfully.
        val stamp = File(dbFile.parentFile, "$ASSET_NAME.sha256")
        val assetHash = context.openBundledAsset(ASSET_NAME).use { it.sha256() }
        val diskHash = if (dbFile.exists() && stamp.exists()) {
            stamp.runCatching { readText() }.getOrNull()
        } else null
        // If the database file or the stamp is missing, diskHash is null and the asset is always
        // copied.
        if (diskHash == assetHash) return
        copyFromAssets(context, dbFile)
        // The stamp is written only after the copy succeeds; if the copy throws, the stamp is left
        // unchanged and the next open compares against it again.
        stamp.writeText(assetHash)
    }

    private fun InputStream.sha256(): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        // Each digest byte becomes two lowercase hex digits, so the 32-byte digest gives a
        // 64-character string that is compared with the stamp text.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun copyFromAssets(context: PlatformContext, dbFile: File) {
        dbFile.parentFile?.mkdirs()
        // The asset is written to a temporary file and then renamed, so the database path never
        // holds a partly copied file.
        val tmp = File(dbFile.parentFile, "$ASSET_NAME.tmp")
        context.openBundledAsset(ASSET_NAME).use { input ->
            FileOutputStream(tmp).use { output -> input.copyTo(output) }
        }
        if (dbFile.exists()) dbFile.delete()
        if (!tmp.renameTo(dbFile)) {
            tmp.delete()
            error("无法将 $ASSET_NAME 移动到 ${dbFile.absolutePath}")
        }
    }

    /** 最近使用的汉字卡 LRU 缓存容量。 */
    private const val CACHE_SIZE = 32

    // 以下两处是可变的进程级状态，会被多个异步调用方访问，需要同步。
    private val cache = object : LinkedHashMap<Char, KanjiCard>(CACHE_SIZE, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Char, KanjiCard>?): Boolean =
            size > CACHE_SIZE
    }

    /**
     * Volatile so that the unlocked read in openDatabase sees a connection published by another
     * thread.
     */
    @Volatile
    private var database: SQLiteConnection? = null

}
