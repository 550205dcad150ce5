/*
 * Checks the file-backed preference store. Typed values written through an editor must survive
 * reopening the file, and change listeners must hear each key. With a cipher, the file must hold
 * no plain text and must open only with the same key file.
 */
package com.pelrefen.japanese.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class JsonFileStoreTest {
    /**
     * One temp folder per test instance holds every file these tests write.
     */
    private val dir: File = Files.createTempDirectory("jsonstore").toFile()

    @Test
    fun keepsValuesAcrossReopenAndCallsListeners() {
        val file = File(dir, "prefs/settings.json")
        val store = JsonFileStore(file, null)
        val seen = mutableListOf<String?>()
        val listener: (String?) -> Unit = { seen += it }
        store.addChangeListener(listener)
        store.edit().putString("name", "さくら").putInt("n", 3).putLong("t", 1L shl 40)
            .putFloat("scale", 1.15f).putBoolean("on", true).putStringSet("tags", setOf("a", "b")).apply()
        // apply notifies once per key, in the order the puts were made.
        assertEquals(listOf<String?>("name", "n", "t", "scale", "on", "tags"), seen)
        store.removeChangeListener(listener)
        store.edit().remove("n").commit()
        // The listener is removed before this edit, so it hears nothing and the count stays at 6.
        assertEquals(6, seen.size)

        val again = JsonFileStore(file, null)
        assertEquals("さくら", again.getString("name", null))
        assertFalse(again.contains("n"))
        // 1 shl 40 lies beyond the Int range, so this checks that longs round-trip exactly.
        assertEquals(1L shl 40, again.getLong("t", 0L))
        assertEquals(1.15f, again.getFloat("scale", 0f))
        assertTrue(again.getBoolean("on", false))
        assertEquals(setOf("a", "b"), again.getStringSet("tags", null))
    }

    @Test
    fun encryptedStoreRoundTripsAndNeedsItsKey() {
        val file = File(dir, "prefs/auth.secure")
        val cipher = SecureFileCipher(File(dir, ".secure_key"))
        JsonFileStore(file, cipher).edit().putString("token", "secret-token").apply()

        assertFalse(file.readText().contains("secret-token"))
        // A fresh cipher on the same key file decrypts, so the key is kept in that file between
        // instances.
        assertEquals("secret-token", JsonFileStore(file, SecureFileCipher(File(dir, ".secure_key"))).getString("token", null))

        val otherKey = SecureFileCipher(File(dir, ".other_key"))
        // A different key fails to decrypt, and a store opened with it reads as lacking the token
        // instead of throwing.
        assertFailsWith<Exception> { otherKey.decrypt(file.readBytes()) }
        assertFalse(JsonFileStore(file, otherKey).contains("token"))
    }
}
