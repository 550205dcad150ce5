/*
 * Serves stroke-order JSON for single characters from a bundled SQLite database. Every lookup goes
 * through strokeData: it rejects characters outside the supported ranges, checks the cache, then
 * opens the database lazily and queries it. On first use the database file is copied from the
 * bundled assets, and later calls reuse one read-only connection. availableCharacters and
 * hasStrokeData are built on strokeData. The cache and the connection are shared across threads,
 * and each is guarded by its own lock.
 */
package com.pelrefen.japanese.data.db

import androidx.sqlite.SQLiteConnection

import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.PlatformContext

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 汉字笔顺静态数据，来自 assets/kanji_strokes.db。
 *
 * 首次访问把 db 复制到 app 数据库目录，之后只读打开并复用同一连接；
 * 查询结果按字符做 LRU 缓存。
 */
object KanjiStrokeStore {

    private const val TAG = "KanjiStrokeStore"
    private const val ASSET_NAME = "kanji_strokes.db"

    /** 支持的 Unicode 区块：平假名、片假名、CJK 扩展 A、CJK 基本区、兼容汉字。 */
    private val SUPPORTED_RANGES = listOf(
        0x3041..0x309F,
        0x30A0..0x30FF,
        0x3400..0x4DBF,
        0x4E00..0x9FFF,
        0xF900..0xFAFF,
    )

    /**
     * The true flag makes reads move an entry to the end. With removeEldestEntry, adding a 129th
     * character evicts the one read least recently.
     */
    private val cache = object : LinkedHashMap<Char, String>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<Char, String>): Boolean = size > 128
    }

    /** 某字符是否是数据库覆盖范围内的可绘制字符（平假名/片假名/汉字）。 */
    fun isSupported(char: Char): Boolean {
        val code = char.code
        return SUPPORTED_RANGES.any { code in it }
    }

    /** 取单字的笔顺 JSON；不在库内或无数据返回 null。 */
    suspend fun strokeData(context: PlatformContext, char: Char): String? = withContext(Dispatchers.IO) {
        if (!isSupported(char)) return@withContext null
        // The cache is locked even for reads, because reads in access order change the map.
        synchronized(cache) { cache[char] }?.let { return@withContext it }
        val db = openDatabase(context) ?: return@withContext null
        try {
            // The one shared connection is locked so that two queries never use it at the same
            // time.
            val data = synchronized(db) {
                RawSqlite.queryString(
                    db,
                    "SELECT stroke_data FROM kanji_strokes WHERE kanji = ? LIMIT 1",
                    arrayOf(char.toString()),
                )
            }
            // Null results are not cached, so a character without data queries the database on
            // every call.
            if (data != null) synchronized(cache) { cache[char] = data }
            data
        } catch (e: Exception) {
            AppLog.e(TAG, "query failed for $char", e)
            null
        }
    }

    /** 文本中在库内、有笔顺数据且已去重的字符，保持出现先后顺序。 */
    suspend fun availableCharacters(context: PlatformContext, text: String): List<Char> {
        val result = mutableListOf<Char>()
        val seen = LinkedHashSet<Char>()
        for (ch in text) {
            // seen.add returns false for a repeated character, so "日日本" queries 日 only once.
            if (!isSupported(ch) || !seen.add(ch)) continue
            if (strokeData(context, ch) != null) result.add(ch)
        }
        return result
    }

    suspend fun hasStrokeData(context: PlatformContext, text: String): Boolean {
        // Stops at the first supported character that has data. Empty text returns false.
        return text.any { ch -> isSupported(ch) && strokeData(context, ch) != null }
    }

    private fun openDatabase(context: PlatformContext): SQLiteConnection? {
        // A quick volatile read, then a second check under the lock, so only one thread copies and
        // opens the file.
        database?.let { return it }
        synchronized(this) {
            database?.let { return it }
            return try {
                val dbFile = File(context.databasePath(ASSET_NAME))
                // An existing file is reused as it is.
                if (!dbFile.exists()) copyFromAssets(context, dbFile)
                val db = RawSqlite.open(dbFile.absolutePath, true)
                database = db
                db
            } catch (e: Exception) {
                AppLog.e(TAG, "failed to open $ASSET_NAME", e)
                // A failure is not remembered, so the next call tries again.
                null
            }
        }
    }

    private fun copyFromAssets(context: PlatformContext, dbFile: File) {
        dbFile.parentFile?.mkdirs()
        // The temp file is renamed only after the copy is complete, so the final path never holds
        // a partial copy that exists() would accept.
        val tmp = File(dbFile.parentFile, "$ASSET_NAME.tmp")
        context.openBundledAsset(ASSET_NAME).use { input ->
            tmp.outputStream().use { output -> input.copyTo(output) }
        }
        if (!tmp.renameTo(dbFile)) {
            tmp.delete()
            error("无法将 $ASSET_NAME 移动到 ${dbFile.absolutePath}")
        }
    }

    /**
     * Volatile so the unlocked read in openDatabase sees a connection that another thread stored.
     */
    @Volatile
    private var database: SQLiteConnection? = null
}
