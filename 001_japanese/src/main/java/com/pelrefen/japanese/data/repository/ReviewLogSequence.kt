/*
 * Hands out increasing sequence numbers, stored in the given key-value store, or in memory when
 * none is given.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.platform.KeyValueStore

/** 本地递增流水号发号器；没有 prefs 时只在内存中计数。*/
object ReviewLogSequence {

    private object Keys {
        const val CLIENT_SEQ = "review_log_client_seq"
    }

    private var ephemeral = 0L

    /**
     * Synchronized keeps the read, increment and write from racing; an empty store yields 1 first.
     */
    @Synchronized
    fun next(prefs: KeyValueStore?): Long {
        if (prefs == null) return ++ephemeral
        val next = prefs.getLong(Keys.CLIENT_SEQ, 0L) + 1L
        prefs.edit().putLong(Keys.CLIENT_SEQ, next).apply()
        return next
    }
}
