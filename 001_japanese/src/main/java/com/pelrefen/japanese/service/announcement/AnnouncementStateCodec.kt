/*
 * Turns stored JSON strings back into per-announcement show-state maps and feed item lists, and
 * limits how many states are kept. decode salvages every readable entry and reports whether
 * anything was lost, so a caller can save the raw text under a name from backupKey before
 * overwriting it. trim then caps the map by recency.
 */
package com.pelrefen.japanese.service.announcement

import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * Pure JSON-blob helpers for the stored announcement states and feed.
 */
object AnnouncementStateCodec {

    const val BACKUP_KEY = "states_backup"

    /** Result of decoding the stored states blob, including corruption info for backup. */
    data class Decoded(
        val states: Map<String, AnnouncementLocalState>,
        /** True if the blob was present but the root wasn't a JSON object, or some entries were dropped. */
        val corrupt: Boolean,
    )

    fun decode(raw: String?, gson: Gson = Gson()): Decoded {
        /**
         * Null or blank input means nothing was stored yet, so it is not counted as corruption.
         */
        if (raw.isNullOrBlank()) return Decoded(emptyMap(), corrupt = false)
        val root = runCatching { JsonParser.parseString(raw) }.getOrNull()
        /**
         * Unparseable text or a non-object root, such as an array, loses every entry, so the
         * result is flagged corrupt.
         */
        if (root == null || !root.isJsonObject) return Decoded(emptyMap(), corrupt = true)
        var corruptEntries = false
        val out = linkedMapOf<String, AnnouncementLocalState>()
        for ((id, value) in root.asJsonObject.entrySet()) {
            val parsed = runCatching {
                if (value.isJsonObject) gson.fromJson(value, AnnouncementLocalState::class.java) else null
            }.getOrNull()
            // Bad entries are dropped one at a time: {"a":{},"b":3} keeps only a and sets corrupt.
            if (parsed != null && id.isNotBlank()) out[id] = parsed else corruptEntries = true
        }
        return Decoded(out, corrupt = corruptEntries)
    }

    /** A backup key that won't overwrite a prior corruption backup. */
    fun backupKey(existingKeys: Set<String>, now: Long): String =
        if (BACKUP_KEY !in existingKeys) BACKUP_KEY else "${BACKUP_KEY}_$now"

    /**
     * Bound the number of tracked ids, keeping the most recent `lastShownAt` and dropping the oldest.
     */
    fun trim(all: Map<String, AnnouncementLocalState>, max: Int): Map<String, AnnouncementLocalState> {
        if (all.size <= max) return all
        // A missing lastShownAt sorts as 0, so never-shown ids are dropped first.
        return all.entries
            .sortedByDescending { it.value.lastShownAt ?: 0L }
            .take(max)
            .associate { it.key to it.value }
    }

    /** Decode the stored feed blob into its items, or null if unparseable. */
    fun decodeFeed(raw: String?, gson: Gson = Gson()): List<Announcement>? {
        if (raw.isNullOrBlank()) return null
        // A parse failure or missing items gives null, the same as blank input.
        return runCatching { gson.fromJson(raw, AnnouncementFeed::class.java)?.items }.getOrNull()
    }
}
