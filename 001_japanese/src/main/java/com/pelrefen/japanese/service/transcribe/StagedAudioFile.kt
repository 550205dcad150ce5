/*
 * Copies incoming media into a folder under a unique, length-limited name. It deletes and rejects
 * failed or empty copies, and exposes a title and deletion of the staged file.
 */
package com.pelrefen.japanese.service.transcribe

import java.io.File
import java.util.UUID

/** 一段已落盘、等待转录的音频. */
data class StagedAudioFile(
    val file: File,
    /** 用户友好名(已脱路径, 已限长) — 用作 transcript title. */
    val originalName: String,
) {
    /** 文件名去扩展名当 title 候选; 空名给占位. */
    val title: String
        get() = originalName.substringBeforeLast('.', originalName).ifBlank { "导入的录音" }

    /** 删除落盘的音频文件. */
    fun cleanup() {
        file.delete()
    }

    companion object {
        // 文件名上限: 防极端长名.
        private const val MAX_NAME_CHARS = 80

        /** 把 [media] 落盘到 [folder] 下, 返回 [StagedAudioFile]. 失败时清掉半截文件再抛. */
        fun stage(media: IncomingMedia, folder: File): StagedAudioFile {
            folder.mkdirs()
            val safeName = safeFileName(media.displayName)
            // The random UUID prefix stops two uploads with the same name from overwriting each
            // other.
            val file = File(folder, "${UUID.randomUUID()}-$safeName")
            try {
                media.copyTo(file)
            } catch (e: Exception) {
                file.delete()
                throw e
            }
            // A copy that raised no error but produced no bytes is also deleted and reported as a
            // failure.
            if (!file.exists() || file.length() == 0L) {
                file.delete()
                throw IllegalStateException("文件是空的")
            }
            return StagedAudioFile(file, originalName = safeName)
        }

        /** 文件名脱路径 + 限长 + 防反斜杠. 保留末尾扩展名. */
        internal fun safeFileName(raw: String): String {
            val base = raw.substringAfterLast('/').substringAfterLast('\\').ifBlank { "audio" }
            if (base.length <= MAX_NAME_CHARS) return base
            // Example: a 100-character name ending in ".mp3" keeps 76 name characters plus ".mp3",
            // which makes exactly 80. A name with no dot is cut to 79 characters.
            val ext = base.substringAfterLast('.', "").take(10)
            val name = base.substringBeforeLast('.', base).take(MAX_NAME_CHARS - ext.length - 1)
            return if (ext.isEmpty()) name else "$name.$ext"
        }
    }
}
