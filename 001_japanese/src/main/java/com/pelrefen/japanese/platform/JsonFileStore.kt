/*
 * A KeyValueStore kept in one JSON file. The file is read once when the store is built, and every
 * commit rewrites it whole from the store's snapshot: written to a temporary file beside it, then
 * moved over it. With a cipher the file holds SecureFileCipher's output instead of plain JSON. A
 * file that can't be read or decrypted starts the store empty.
 */
package com.pelrefen.japanese.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class JsonFileStore(
    file: File,
    cipher: SecureFileCipher?,
) : KeyValueStore by MapKeyValueStore(readJsonStore(file, cipher), { writeJsonStore(file, cipher, it) })

private fun readJsonStore(file: File, cipher: SecureFileCipher?): Map<String, Any?> {
    if (!file.exists()) return emptyMap()
    return runCatching {
        val text = if (cipher != null) cipher.decrypt(file.readBytes()) else file.readText(Charsets.UTF_8)
        // Numbers come back as Integer, Long or BigDecimal and sets as lists; the typed getters of
        // MapKeyValueStore accept any Number and any Collection.
        JSONObject(text).toMap()
    }.getOrElse {
        AppLog.w("JsonFileStore", "读取偏好文件失败，按空处理：${file.name}（${it.message}）")
        emptyMap()
    }
}

private fun writeJsonStore(file: File, cipher: SecureFileCipher?, map: Map<String, Any?>) {
    // One lock per path, so two commits on the same file never interleave their writes.
    synchronized(file.absolutePath.intern()) {
        runCatching {
            file.parentFile?.mkdirs()
            val text = JSONObject(map).toString()
            val bytes = cipher?.encrypt(text) ?: text.toByteArray(Charsets.UTF_8)
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeBytes(bytes)
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { AppLog.e("JsonFileStore", "写入偏好文件失败：${file.name}", it) }
    }
}
