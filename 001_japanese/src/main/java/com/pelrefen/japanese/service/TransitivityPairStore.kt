/*
 * Reads a bundled JSON list of word pairs, indexes each pair under both of its word ids, and
 * answers lookups that also check a word's kanji and kana against the stored pair. Callers
 * normally go through shared, which loads the asset once per process and caches it. Any read or
 * parse failure yields an empty store instead of throwing.
 */
package com.pelrefen.japanese.service

import androidx.compose.runtime.internal.StabilityInferred
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.PlatformContext
import org.json.JSONObject

/**
 * 词语库自他动词成对对照（`assets/transitivity_pairs.json`）。
 */
@StabilityInferred(parameters = 0)
class TransitivityPairStore(pairs: List<TransitivityPair>) {

    /**
     * Each pair is added under both its jiId and taId, so a word's list holds every pair naming it
     * on either side; if both ids are equal, the pair is listed twice under that id.
     */
    private val byWord: Map<Long, List<TransitivityPair>> =
        buildMap<Long, MutableList<TransitivityPair>> {
            for (p in pairs) {
                getOrPut(p.jiId) { mutableListOf() }.add(p)
                getOrPut(p.taId) { mutableListOf() }.add(p)
            }
        }

    /**
     * True only when no pairs were loaded, including after a failed load.
     */
    val isEmpty: Boolean get() = byWord.isEmpty()

    /** 精确按 (自、他) 取一对，无则 null。 */
    fun pair(a: Word, b: Word): TransitivityPair? =
        byWord[a.id]?.firstOrNull { it.jiId == b.id || it.taId == b.id }
            ?.takeIf { p -> matches(a, p) && matches(b, p) }

    /** [word] 在词语库里的全部配对（自的对他、他的对自都算）；无则空。 */
    fun counterparts(word: Word): List<TransitivityPair> =
        byWord[word.id].orEmpty().filter { matches(word, it) }

    companion object {
        private const val TAG = "TransitivityPairStore"
        const val ASSET_NAME = "transitivity_pairs.json"

        // 进程内共享的单例，首次访问时加载
        @Volatile
        private var cached: TransitivityPairStore? = null

        val shared: TransitivityPairStore
            get() {
                // This fast path takes no lock; @Volatile makes an instance stored by another
                // thread visible here.
                cached?.let { return it }
                // This empty store is not cached, so the first access after AppContainer is
                // initialized still loads the asset.
                if (!AppContainer.isInitialized) return TransitivityPairStore(emptyList())
                // Re-checking cached inside the lock means concurrent first callers load the asset
                // only once.
                return synchronized(this) {
                    cached ?: load(AppContainer.instance.context).also { cached = it }
                }
            }

        /** 按 (id, 汉字, 假名) 匹配。 */
        private fun matches(word: Word, p: TransitivityPair): Boolean = when (word.id) {
            // A matching id is not enough: kanji and kana must also equal the pair's stored text,
            // otherwise no pair is returned.
            p.jiId -> word.kanji == p.ji && word.kana == p.jiKana
            p.taId -> word.kanji == p.ta && word.kana == p.taKana
            else -> false
        }

        fun load(context: PlatformContext): TransitivityPairStore = try {
            val json = context.openBundledAsset(ASSET_NAME).use {
                it.readBytes().toString(Charsets.UTF_8)
            }
            TransitivityPairStore(parse(json))
        } catch (e: Exception) {
            // 读取失败时降级为「无数据」，配对不显示，并记录错误
            AppLog.e(TAG, "$ASSET_NAME 读取失败，自他对比不显示", e)
            TransitivityPairStore(emptyList())
        }

        fun parse(json: String): List<TransitivityPair> {
            // A missing "pairs" key or missing field throws, and load catches it, so one bad entry
            // empties the whole store.
            val arr = JSONObject(json).getJSONArray("pairs")
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                TransitivityPair(
                    o.getLong("ji_id"), o.getString("ji"), o.getString("ji_kana"),
                    o.getLong("ta_id"), o.getString("ta"), o.getString("ta_kana"),
                )
            }
        }
    }
}
