/*
 * Encrypts and decrypts strings with AES-GCM under a single key. The key is loaded lazily on the
 * first encrypt or decrypt call: it is read from the key file if that file exists, otherwise
 * generated and written there. Both methods share that key, and each call builds its own Cipher
 * instance.
 */
package com.pelrefen.japanese.platform

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM cipher with a random 256-bit key stored raw in [keyFile] (created on
 * first use). Encrypted output is Base64 of the 12-byte IV followed by the
 * ciphertext.
 *
 * Usage:  SecureFileCipher(keyFile).encrypt(text) / .decrypt(rawBytes)
 */
class SecureFileCipher(private val keyFile: File) {

    private val key: SecretKeySpec by lazy {
        val raw =
            if (keyFile.exists()) {
                keyFile.readBytes()
            } else {
                // A new key is 32 random bytes, and parent directories are created before it is
                // written. The file is then narrowed to owner-only read and write, and any failure
                // in that step is ignored.
                ByteArray(32).also { SecureRandom().nextBytes(it); keyFile.parentFile?.mkdirs(); keyFile.writeBytes(it) }.also { bytes ->
                    // Best-effort: restrict the key file to the app's user.
                    runCatching {
                        // Clearing each permission for everyone before granting it to the owner
                        // alone leaves only the owner with access.
                        keyFile.setReadable(false, false)
                        keyFile.setReadable(true, true)
                        keyFile.setWritable(false, false)
                        keyFile.setWritable(true, true)
                    }
                }
            }
        // An existing file's bytes are used as they are, so their length must be a valid AES key
        // size or Cipher.init fails.
        SecretKeySpec(raw, "AES")
    }

    fun encrypt(text: String): ByteArray {
        // Each call uses a fresh random IV, so encrypting the same text twice gives different
        // output.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val ciphertext = c.doFinal(text.toByteArray(Charsets.UTF_8))
        // The raw length is 12 + text bytes + 16 tag bytes; for example, 4 bytes of text gives 32
        // bytes, which Base64-encodes to 44.
        return Base64.getEncoder().encode(iv + ciphertext)
    }

    fun decrypt(raw: ByteArray): String {
        val decoded = Base64.getDecoder().decode(raw)
        // Fewer than 12 decoded bytes make copyOfRange throw, and a different key or altered bytes
        // make doFinal throw on the tag check.
        val iv = decoded.copyOfRange(0, 12)
        val ciphertext = decoded.copyOfRange(12, decoded.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return String(c.doFinal(ciphertext), Charsets.UTF_8)
    }
}
