/*
 * Holds at most one staged recording between import and transcription. receive first filters the
 * media, then reserves the slot under the instance lock by setting isStaging, copies the file on
 * the IO dispatcher and publishes it through pending. claimForTranscription empties the slot and
 * marks transcription as running. transcriptionEnded must be called afterwards, or isBusy stays
 * true and every later import is refused.
 */
package com.pelrefen.japanese.service.transcribe

import com.pelrefen.japanese.platform.AppLog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 录音导入的进程内信箱：一次只持有一份待转写的录音。
 */
class AudioImportInbox(
    private val stagingFolder: () -> File,
    private val notify: (String) -> Unit,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val _pending = MutableStateFlow<StagedAudioFile?>(null)

    /** 非空即有一份录音待转写。 */
    val pending: StateFlow<StagedAudioFile?> = _pending.asStateFlow()

    @Volatile
    private var isStaging = false
    @Volatile
    private var isTranscribing = false

    /**
     * A missing folder and failed deletions are ignored, so they do not make construction throw.
     */
    init {
        // 启动时清空暂存目录里的残留文件。
        runCatching { stagingFolder().listFiles()?.forEach { it.delete() } }
    }

    /** 正在暂存、已有录音待转写或正在转写时为忙碌，新录音须等这轮结束。 */
    fun isBusy(): Boolean = isStaging || _pending.value != null || isTranscribing

    /**
     * 暂存收到的录音；繁忙、不是音频/视频或读取失败时提示并返回 false。
     */
    suspend fun receive(media: IncomingMedia): Boolean {
        if (!AudioImportFilter.accepts(media.displayName, media.mimeType)) {
            notify("「${media.displayName}」不是音频或视频文件，转不了文字")
            return false
        }
        // The busy check and the setting of isStaging happen under one lock, so two concurrent
        // receive calls cannot both pass isBusy and stage at the same time.
        synchronized(this) {
            if (isBusy()) {
                notify("上一个录音还在转，转完再导入「${media.displayName}」")
                return false
            }
            isStaging = true
        }
        return try {
            // NonCancellable：复制必须整份写完才有完整暂存文件，不能半截被取消；isStaging 在 finally 里总会清掉。
            val staged = withContext(io + NonCancellable) { StagedAudioFile.stage(media, stagingFolder()) }
            _pending.value = staged
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.e(TAG, "导入录音失败：${e.message}", e)
            notify("无法导入「${media.displayName}」：${e.message ?: "读取失败"}")
            false
        } finally {
            isStaging = false
        }
    }

    /** 取走待转写的录音并清空收件箱；没有则返回 null。 */
    fun claimForTranscription(): StagedAudioFile? = synchronized(this) {
        val pending = _pending.value ?: return@synchronized null
        _pending.value = null
        // This is set under the same lock as the busy check, so the slot never looks free between
        // clearing pending and starting transcription.
        isTranscribing = true
        pending
    }

    /** 转写结束后清除转写中的标记。 */
    fun transcriptionEnded() {
        isTranscribing = false
    }

    private companion object {
        const val TAG = "AudioImportInbox"
    }
}
