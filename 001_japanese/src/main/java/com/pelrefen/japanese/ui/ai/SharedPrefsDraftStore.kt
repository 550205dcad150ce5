/*
 * Implements DraftStore on a named key-value store from the app container, and swallows every
 * storage failure.
 */
package com.pelrefen.japanese.ui.ai

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.KeyValueStore

class SharedPrefsDraftStore(private val name: String) : DraftStore {
    /**
     * Fetched from the container on each access, not kept in a field.
     */
    private val prefs: KeyValueStore get() = AppContainer.instance.prefs(name)

    /**
     * A missing key, a null value or a failed read all give an empty string.
     */
    override fun read(key: String): String = runCatching {
        prefs.getString(key, "") ?: ""
    }.getOrDefault("")

    override fun write(key: String, value: String) {
        runCatching { prefs.edit().putString(key, value).apply() }
    }

    override fun clear() {
        runCatching { prefs.edit().clear().apply() }
    }
}
