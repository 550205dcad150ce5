/*
 * Keeps settings in an insertion-ordered in-memory map guarded by one lock. The typed getters fall
 * back to the default when a key is missing or holds another type. Writes go through an editor
 * that stages puts and removals. On commit it applies them under the lock, passes a copy of the
 * whole map to the optional persist callback, and then notifies every listener once per changed
 * key. Persist and the listeners run after the lock is released.
 */
package com.pelrefen.japanese.platform

import java.util.concurrent.CopyOnWriteArrayList

class MapKeyValueStore(
    initial: Map<String, Any?> = emptyMap(),
    private val persist: ((Map<String, Any?>) -> Unit)? = null,
) : KeyValueStore {
    private val lock = Any()
    private val map: MutableMap<String, Any?> = LinkedHashMap(initial)
    private val listeners = CopyOnWriteArrayList<(String?) -> Unit>()

    override fun getString(key: String, defValue: String?): String? = synchronized(lock) {
        val v = map[key]
        // Only a real String counts, so an Int stored under this key returns defValue rather than
        // its text.
        if (v is String) v else defValue
    }

    /**
     * Any stored Number is converted and truncated toward zero, so a stored Float 2.7 reads back
     * here as 2.
     */
    override fun getInt(key: String, defValue: Int): Int = synchronized(lock) {
        (map[key] as? Number)?.toInt() ?: defValue
    }

    override fun getLong(key: String, defValue: Long): Long = synchronized(lock) {
        (map[key] as? Number)?.toLong() ?: defValue
    }

    override fun getFloat(key: String, defValue: Float): Float = synchronized(lock) {
        (map[key] as? Number)?.toFloat() ?: defValue
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean = synchronized(lock) {
        map[key] as? Boolean ?: defValue
    }

    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = synchronized(lock) {
        ((map[key] as? Collection<String>)?.toSet()) ?: defValues
    }

    override fun contains(key: String): Boolean = synchronized(lock) { map.containsKey(key) }

    /**
     * Returns a copy, so callers can't change the store without holding the lock.
     */
    override fun getAll(): Map<String, *> = synchronized(lock) { LinkedHashMap(map) }

    override fun addChangeListener(listener: (String?) -> Unit) { listeners.add(listener) }
    override fun removeChangeListener(listener: (String?) -> Unit) { listeners.remove(listener) }

    override fun edit(): KeyValueStore.Editor = object : KeyValueStore.Editor {
        private val pending = LinkedHashMap<String, Any?>()
        private var clearFirst = false

        override fun putString(key: String, value: String?) = apply { pending[key] = value }
        override fun putInt(key: String, value: Int) = apply { pending[key] = value }
        override fun putLong(key: String, value: Long) = apply { pending[key] = value }
        override fun putFloat(key: String, value: Float) = apply { pending[key] = value }
        override fun putBoolean(key: String, value: Boolean) = apply { pending[key] = value }
        // Sets are staged as lists, and getStringSet turns any stored Collection back into a Set
        // when it is read.
        override fun putStringSet(key: String, values: Set<String>?) = apply { pending[key] = values?.toList() }
        // REMOVE is an identity marker, so a removal can't be mistaken for a staged value; a
        // staged null also removes the key in commit.
        override fun remove(key: String) = apply { pending[key] = REMOVE }
        override fun clear() = apply { clearFirst = true }

        // apply runs the full synchronous commit, including persist and the listeners.
        override fun apply() { commit() }

        override fun commit(): Boolean {
            var snapshot: Map<String, Any?>? = null
            val changed = ArrayList<String?>()
            synchronized(lock) {
                // The clear is applied before the pending entries, so puts made in the same editor
                // survive whatever order clear() and the puts were called in.
                if (clearFirst) {
                    // a null key tells listeners that everything was cleared
                    changed += null
                    map.clear()
                }
                for ((k, v) in pending) {
                    // Every staged key is reported as changed even if its value is the same, and a
                    // key put twice in one editor is applied once with its last value.
                    if (v === REMOVE || v == null) map.remove(k) else map[k] = v
                    changed += k
                }
                snapshot = LinkedHashMap(map)
            }
            // Persist gets a copy taken inside the lock, so later commits can't alter it while it
            // is being written.
            persist?.invoke(snapshot!!)
            if (listeners.isNotEmpty()) for (k in changed) for (l in listeners) l(k)
            return true
        }
    }

    private companion object {
        /** Marker for a pending removal. */
        val REMOVE = Any()
    }
}
