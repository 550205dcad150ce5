/*
 * Persists per-key playback progress as a single Gson-encoded JSON map in a preferences store.
 * Every write reads the whole map, changes a copy and writes the whole map back, and save also
 * trims it to the most recently updated entries.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelrefen.japanese.platform.PlatformContext
import java.lang.reflect.Type

object ListenProgressStore {
    private const val PREFS = "listen_progress"
    private const val KEY = "entries_v1"
    private const val MAX_ENTRIES = 200

    // Resume thresholds: resume only past 15 s (and before 95%),
    // so a small opening or an almost-finished play starts from the top.
    const val MIN_RESUME_POSITION = 15.0
    const val NEAR_END_RATIO = 0.95

    private val gson = Gson()
    /**
     * The TypeToken captures the generic map type so Gson deserializes values as ListenProgress
     * objects.
     */
    private val type: Type = object : TypeToken<Map<String, ListenProgress>>() {}.type

    fun progress(context: PlatformContext, key: String): ListenProgress? = load(context)[key]

    fun save(context: PlatformContext, key: String, position: Double, duration: Double) {
        // Non-finite or non-positive positions are ignored, and a non-finite duration is stored as
        // 0, which ListenProgress treats as unknown.
        if (!position.isFinite() || position <= 0) return
        val all = load(context).toMutableMap()
        all[key] = ListenProgress(
            position = position,
            duration = if (duration.isFinite()) duration else 0.0,
            updatedAt = System.currentTimeMillis(),
        )
        store(context, all.prune())
    }

    fun clear(context: PlatformContext, key: String) {
        val all = load(context).toMutableMap()
        // Writes only when the key was present.
        if (all.remove(key) != null) store(context, all)
    }

    private fun load(context: PlatformContext): Map<String, ListenProgress> {
        val json = context.prefs(PREFS).getString(KEY, null) ?: return emptyMap()
        // Unparseable JSON or a null result yields an empty map instead of throwing, and the next
        // save then overwrites the stored data.
        return runCatching { gson.fromJson<Map<String, ListenProgress>>(json, type) }.getOrNull().orEmpty()
    }

    private fun store(context: PlatformContext, all: Map<String, ListenProgress>) {
        context.prefs(PREFS).edit().putString(KEY, gson.toJson(all)).apply()
    }

    private fun Map<String, ListenProgress>.prune(): Map<String, ListenProgress> =
        if (size <= MAX_ENTRIES) this
        else entries.sortedByDescending { it.value.updatedAt }.take(MAX_ENTRIES).associate { it.key to it.value }
}
