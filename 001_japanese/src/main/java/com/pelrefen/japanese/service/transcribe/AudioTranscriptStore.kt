/*
 * Keeps the recent transcripts in a StateFlow and mirrors every change to one JSON file. The flow
 * is seeded once at construction from the file, so a missing or unreadable file starts the store
 * empty. Every mutation goes through update, which computes the new list, publishes it and writes
 * it under one lock. Observers and the file therefore see changes in the same order.
 */
package com.pelrefen.japanese.service.transcribe

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelrefen.japanese.platform.AppLog
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 录音转写的本地持久化（一个 JSON 文件，最近 [MAX_COUNT] 篇）。
 * 并发写用锁串行化。
 */
class AudioTranscriptStore(private val file: File) {

    private val gson = Gson()
    private val lock = Any()

    /**
     * load runs during construction, so gson must be initialized above this line.
     */
    private val _transcripts = MutableStateFlow(load())

    /** 最近的转写，最新在前。 */
    val transcripts: StateFlow<List<AudioTranscript>> = _transcripts.asStateFlow()

    fun find(id: String): AudioTranscript? = _transcripts.value.firstOrNull { it.id == id }

    /** 新增到最前（同 id 先去重），超过 [MAX_COUNT] 丢最旧，立即落盘。 */
    fun add(transcript: AudioTranscript) {
        // Re-adding an existing id moves that entry to the front instead of duplicating it.
        update { current ->
            (listOf(transcript) + current.filterNot { it.id == transcript.id }).take(MAX_COUNT)
        }
    }

    /** 删除并落盘。 */
    fun delete(id: String) {
        update { current -> current.filterNot { it.id == id } }
    }

    private fun update(transform: (List<AudioTranscript>) -> List<AudioTranscript>) {
        synchronized(lock) {
            val next = transform(_transcripts.value)
            _transcripts.value = next
            save(next)
        }
    }

    // ---- 持久化：先写临时文件再 rename ----

    private fun save(list: List<AudioTranscript>) {
        try {
            file.parentFile?.mkdirs()
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(gson.toJson(list))
            // If the rename fails, the old file is deleted and the rename is tried once more. A
            // failed save is only logged, so memory can hold changes that the file lacks.
            if (!temp.renameTo(file)) {
                file.delete()
                temp.renameTo(file)
            }
        } catch (e: Exception) {
            AppLog.e(TAG, "保存录音转写失败：${e.message}", e)
        }
    }

    private fun load(): List<AudioTranscript> {
        if (!file.exists()) return emptyList()
        return try {
            val type = object : TypeToken<List<AudioTranscript>>() {}.type
            val decoded: List<AudioTranscript> = gson.fromJson(file.readText(), type) ?: emptyList()
            // Gson 绕过 Kotlin 非空保护，过滤字段为 null 的脏条目
            decoded.filter { it.id != null && it.title != null && it.segments != null }
        } catch (e: Exception) {
            AppLog.e(TAG, "读取录音转写失败：${e.message}", e)
            emptyList()
        }
    }

    companion object {
        private const val TAG = "AudioTranscriptStore"
        const val MAX_COUNT = 30
        const val FILE_NAME = "audio_transcripts.json"
    }
}
