/*
 * Runs one transcription at a time: files received through the inbox are claimed and transcribed
 * in a coroutine on the given scope, with progress events mapped into phase. Success stores the
 * transcript, calls onTranscribed and publishes it via finished; other errors leave a Failed phase
 * until dismissed.
 */
package com.pelrefen.japanese.service.transcribe

import com.pelrefen.japanese.platform.AppLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 录音转写会话 —— 「接收 → 校验入队 → 转写 → 入库 → 进度 → 完成/失败」的状态机。
 *
 * UI 只做三件事：
 *  - [importPicked] 把系统文件选择回来的 [IncomingMedia] 交给 [inbox] 入队，并尝试开跑；
 *  - 观察 [phase] 展示进度 / 失败反馈，观察 [finished] 弹出「去填词」；
 *  - 用户取消时调 [cancel].
 *
 * 同一时刻只跑一个转写任务；成功的结果经 [AudioTranscriptStore.add] 入库，
 * 本次拷入的临时文件在任务结束后删除。
 */
class AudioTranscriptionSession(
    /** 接收并入队待转写文件。 */
    val inbox: AudioImportInbox,
    /** 转写结果落地处。 */
    val store: AudioTranscriptStore,
    private val service: AudioTranscriptionService,
    private val scope: CoroutineScope,
    private val onTranscribed: () -> Unit = {},
) {

    /**
     * 会话阶段。每个状态都是 UI 可投影的「整体态」。
     */
    sealed interface Phase {
        data object Idle : Phase

        /** 正在转写；[fraction] 未知时为 `null`。 */
        data class Running(
            val title: String,
            /** 当前阶段的用户可读状态文字（如「正在读取文件…」）。 */
            val status: String,
            val fraction: Double?,
        ) : Phase

        /** 本次转写失败；[message] 是用户可读的文案。 */
        data class Failed(val message: String) : Phase
    }

    // Starts Idle; start sets Running, and the job or its completion handler moves it on from
    // there.
    private val _phase = MutableStateFlow<Phase>(Phase.Idle)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    private val _finished = MutableStateFlow<AudioTranscript?>(null)
    /** 本次成功转写完成后非空，UI 据此弹出「去填词」并 [consumeFinished]。 */
    val finished: StateFlow<AudioTranscript?> = _finished.asStateFlow()

    /** 当前转写任务；用于抑制重复触发与取消。 */
    private var job: Job? = null

    /** 本次转写已达到的最大进度。 */
    @Volatile
    private var transcribedFraction = 0.0

    // Failed and Idle both count as not running, so apply drops progress events in either state.
    val isRunning: Boolean get() = _phase.value is Phase.Running

    /**
     * 若当前没有任务在跑、且入队区还有待转写文件，则开跑下一个。已在跑时直接返回。
     */
    fun claimPending() {
        // Locking the session makes the active-job check and the start one step, so concurrent
        // calls cannot launch two tasks.
        synchronized(this) {
            if (job?.isActive == true) return
            // A null claim means nothing is waiting; the phase stays as it is.
            val staged = inbox.claimForTranscription() ?: return
            start(staged)
        }
    }

    /** 处理系统文件选择回来的媒体：交给入队区；放行则尝试开跑。 */
    suspend fun importPicked(media: IncomingMedia) {
        if (inbox.receive(media)) claimPending()
    }

    /** 取消正在进行的转写。 */
    fun cancel() {
        job?.cancel()
    }

    // A StateFlow replays its last value to new collectors, so the transcript stays visible until
    // this clears it.
    fun consumeFinished() {
        _finished.value = null
    }

    /** 用户确认失败横幅后，回到空闲态。 */
    fun dismissFailure() {
        if (_phase.value is Phase.Failed) _phase.value = Phase.Idle
    }

    private fun start(staged: StagedAudioFile) {
        // Reset so the monotonic guard in apply does not carry over the previous task's
        // percentage.
        transcribedFraction = 0.0
        _phase.value = Phase.Running(staged.title, status = "正在读取文件…", fraction = null)
        val newJob = scope.launch {
            try {
                val transcript = service.transcribe(staged) { apply(it, staged.title) }
                // Stored first, so if add throws the phase becomes Failed and finished stays null.
                store.add(transcript)
                onTranscribed()
                _phase.value = Phase.Idle
                _finished.value = transcript
            } catch (c: CancellationException) {
                // Rethrown so cancellation is not turned into a Failed phase by the general catch
                // below.
                throw c
            } catch (e: Exception) {
                AppLog.e(TAG, "录音转文字失败：${e.message}", e)
                // AudioTranscriptionException 自带用户可读 message，直接投影到失败态。
                val message = if (e is AudioTranscriptionException) {
                    e.message ?: ""
                } else {
                    "转写失败：${e.message ?: e.javaClass.simpleName}"
                }
                _phase.value = Phase.Failed(message)
            }
        }
        // 任务终态统一收尾（成功/失败/取消都会进）：删本次拷入的临时文件。
        newJob.invokeOnCompletion {
            staged.cleanup()
            inbox.transcriptionEnded()
            // 仍在运行态（如被取消）则回到空闲；失败态保留，等待用户确认。
            if (_phase.value is Phase.Running) _phase.value = Phase.Idle
        }
        // Assigned inside claimPending's lock, so the next claim sees this job as active.
        job = newJob
    }

    private fun apply(progress: AudioTranscriptionProgress, title: String) {
        // 已不在运行态：忽略迟到的进度事件。
        if (!isRunning) return
        // Each event rebuilds the whole Running state with the title captured at start; a download
        // fraction stays null when unknown.
        _phase.value = when (progress) {
            AudioTranscriptionProgress.PreparingAudio ->
                Phase.Running(title, status = "正在读取文件…", fraction = null)
            is AudioTranscriptionProgress.DownloadingModel ->
                Phase.Running(title, status = "第一次使用，正在下载系统的日语识别包（约 50 MB）…", fraction = progress.fraction)
            is AudioTranscriptionProgress.Transcribing -> {
                // 进度单调不减。
                transcribedFraction = maxOf(progress.fraction, transcribedFraction)
                // The percent is truncated: events 0.42 then 0.30 both show 42%, and 0.999 shows
                // 99%.
                Phase.Running(
                    title,
                    status = "正在转文字… ${(transcribedFraction * 100).toInt()}%",
                    fraction = transcribedFraction,
                )
            }
        }
    }

    private companion object {
        const val TAG = "AudioTranscription"
    }
}
