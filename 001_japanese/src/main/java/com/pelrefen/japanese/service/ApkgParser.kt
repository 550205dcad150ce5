/*
 * Converts an Anki package into import entries. It copies the collection database out of the ZIP
 * into a temp file, reads the note-type and deck JSON from the col table, then splits each note's
 * fields and maps them into entries. parse owns the temp file and turns any exception into a
 * Failure. readCollection runs the SQL and relies on the pure parseModels and parseDeckName
 * helpers, which return empty results on malformed JSON instead of failing.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.RawSqlite
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * 解析 Anki 牌组包（.apkg = ZIP，内含 SQLite 版 collection.anki21 / collection.anki2）。
 *
 * 读取的列：
 *  - `col` 表的 `models` 列：`{mid: {"flds":[{"name":...}], ...}}`
 *  - `col` 表的 `decks` 列：`{id: {"name":"A::B", ...}}`
 *  - `notes` 表的 `flds` 列：以 \x1f 分隔的字段值
 *
 * 字段映射由 [ImportFieldGuesser] 按字段名猜测；笔记类型没有字段名时用
 * [ImportFieldMapping.DEFAULT]。
 *
 * 通过 [RawSqlite] 以只读方式打开数据库；报错文案只用中文。包内既没有
 * collection.anki21 也没有 collection.anki2（如新版 anki21b）时给出明确提示，
 * 不静默产出空结果。
 */
object ApkgParser {

    /** 成功带出牌组名、字段名、映射与条目，失败带中文原因。 */
    sealed interface Result {
        /**
         * fieldNames and mapping describe only the first note type that has named fields, even
         * when notes of other types were mapped differently.
         */
        data class Success(
            val deckName: String,
            val fieldNames: List<String>,
            val mapping: ImportFieldMapping,
            val entries: List<ImportEntry>,
        ) : Result
        data class Failure(val message: String) : Result
    }

    const val COLLECTION_ANKI21 = "collection.anki21"
    const val COLLECTION_ANKI2 = "collection.anki2"
    /**
     * Unit separator between a note's field values; an empty flds string still splits into one
     * empty value.
     */
    const val FIELD_SEPARATOR = '\u001F'

    fun parse(file: File): Result {
        if (!file.exists()) return Result.Failure("文件不存在")
        // 从 ZIP 内抽出 collection 到临时文件，再以 SQLite 打开。
        val tempDb = File.createTempFile("yz_apkg_", ".sqlite")
        // The finally block deletes the temp copy whether extraction succeeded, returned null or
        // threw.
        return try {
            val entry = extractCollection(file, tempDb)
                ?: return Result.Failure("这个 .apkg 是最新格式（anki21b），暂不支持。请在 Anki 导出时勾选「支持旧版本 Anki」再试")
            readCollection(tempDb, file.nameWithoutExtension, entry)
        } catch (e: Exception) {
            // Exceptions without a message fall back to the class name, so the reason text is
            // never empty.
            Result.Failure("解析失败：${e.message ?: e::class.simpleName}")
        } finally {
            tempDb.delete()
        }
    }

    private fun extractCollection(apkg: File, dest: File): String? {
        ZipFile(apkg).use { zip ->
            val entry = (zip.getEntry(COLLECTION_ANKI21) ?: zip.getEntry(COLLECTION_ANKI2))
                ?: return null
            zip.getInputStream(entry).use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            // The entry name is returned so readCollection can choose its empty-deck message.
            return entry.name
        }
    }

    private fun readCollection(dbFile: File, fallbackDeckName: String, sourceEntry: String): Result {
        val conn = RawSqlite.open(dbFile.absolutePath, true)
        try {
            var modelsJson: String? = null
            var decksJson: String? = null
            // Only the first col row is read. If there is none, both JSON strings stay null, which
            // gives an empty model map and the fallback deck name.
            conn.prepare("SELECT models, decks FROM col LIMIT 1").use { st ->
                if (st.step()) {
                    modelsJson = if (st.isNull(0)) null else st.getText(0)
                    decksJson = if (st.isNull(1)) null else st.getText(1)
                }
            }
            val models = parseModels(modelsJson)
            val deckName = parseDeckName(decksJson) ?: fallbackDeckName

            val entries = ArrayList<ImportEntry>()
            var firstFieldNames = emptyList<String>()
            var firstMapping = ImportFieldMapping.DEFAULT
            conn.prepare("SELECT flds, mid FROM notes").use { st ->
                while (st.step()) {
                    val flds = st.getText(0)
                    val mid = st.getLong(1)
                    val values = flds.split(FIELD_SEPARATOR).map { ImportTextCleaner.clean(it) }
                    // A mid missing from models gives an empty name list, which selects DEFAULT.
                    val names = models[mid].orEmpty()
                    val mapping = if (names.isEmpty()) ImportFieldMapping.DEFAULT
                    else ImportFieldGuesser.guess(names)
                    // Set once: later note types never replace the first non-empty name list.
                    if (firstFieldNames.isEmpty() && names.isNotEmpty()) {
                        firstFieldNames = names
                        firstMapping = mapping
                    }
                    val entry = mapping.apply(values)
                    // Blank entries are dropped, so a deck of only blank notes ends as a Failure
                    // below.
                    if (!entry.isBlank) entries.add(entry)
                }
            }
            if (entries.isEmpty()) {
                return Result.Failure(
                    if (sourceEntry == COLLECTION_ANKI2) {
                        "牌组里没有读到卡片。如果是新版 Anki 导出的，请勾选「支持旧版本 Anki」再导出一次"
                    } else {
                        "牌组里没有卡片"
                    },
                )
            }
            return Result.Success(deckName, firstFieldNames, firstMapping, entries)
        } finally {
            conn.close()
        }
    }

    // ---- JSON 列解析（纯函数） ----

    /** models JSON → mid → flds 名字列表。 */
    fun parseModels(json: String?): Map<Long, List<String>> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val root = JSONObject(json)
            val out = HashMap<Long, List<String>>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Non-numeric keys, non-object values and models without flds are skipped instead
                // of failing the whole parse.
                val mid = key.toLongOrNull() ?: continue
                val obj = root.optJSONObject(key) ?: continue
                val flds = obj.optJSONArray("flds") ?: continue
                // Non-object items in flds are dropped. For example,
                // {"1":{"flds":[{"name":"Front"},{"name":"Back"}]}} gives 1 → [Front, Back].
                out[mid] = (0 until flds.length()).mapNotNull {
                    flds.optJSONObject(it)?.optString("name")
                }
            }
            out
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    /** decks JSON → 牌组名（优先非 Default 的牌组；含 "::" 子级取末段）。 */
    fun parseDeckName(json: String?): String? {
        if (json.isNullOrBlank()) return null
        return try {
            val root = JSONObject(json)
            val names = root.keys().asSequence().mapNotNull { key ->
                root.optJSONObject(key)?.optString("name")?.takeIf { it.isNotBlank() }
            }.toList()
            (names.firstOrNull { it != "Default" } ?: names.firstOrNull())?.substringAfterLast("::")
        } catch (_: Throwable) {
            null
        }
    }
}
