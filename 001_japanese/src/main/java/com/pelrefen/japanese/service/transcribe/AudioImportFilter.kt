/*
 * Decides whether a file can be imported as a recording: any audio or video MIME type passes, and
 * otherwise the file extension decides.
 */
package com.pelrefen.japanese.service.transcribe

/**
 * 判断一份文件能否作为录音导入：只看 MIME 类型与扩展名。
 */
object AudioImportFilter {

    /** 交给文件选择器的 MIME 种类（按音频、视频两个家族过滤）。 */
    val pickerMimeTypes: Array<String> = arrayOf("audio/*", "video/*")

    /** 已知为录音/视频的扩展名（小写、不含点），作为 MIME 缺失时的兜底。 */
    private val knownExtensions = setOf(
        "m4a", "mp3", "wav", "aac", "amr", "awb", "ogg", "oga", "opus", "flac",
        "3gp", "3ga", "mp4", "m4v", "mov", "webm", "mkv", "aiff", "aif", "caf",
    )

    fun accepts(name: String, mimeType: String?): Boolean {
        val mime = mimeType?.lowercase()
        if (mime != null && (mime.startsWith("audio/") || mime.startsWith("video/"))) return true
        // This is the lowercased text after the last dot, so "Talk.M4A" gives "m4a" and passes,
        // while a name with no dot gives an empty extension and is rejected.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in knownExtensions
    }
}
