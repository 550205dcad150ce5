/*
 * Drives the ask screen by keeping all of its state in one AskUi flow, seeded with the saved draft
 * text. load first asks the linker whether exam data is ready, then fetches the status and the
 * first history page in parallel. addImage decodes and compresses a picked image on the IO
 * dispatcher and stores it as a base64 data URL. submit checks the input against the limits in
 * status, sends it, then clears the draft and reloads. Study time is credited through
 * flushStudyTime once load has set a start time. Toast and error are one-shot fields that the
 * screen clears with the consume methods.
 */
package com.pelrefen.japanese.ui.ai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.AskAnswer
import com.pelrefen.japanese.data.exam.AskRepository
import com.pelrefen.japanese.data.exam.AskSource
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.listen.ShadowApiException
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.StudyClock
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AskViewModel(
    internal val source: AskSource = AskRepository,
    private val linker: ExamLinker = DefaultExamLinker,
    // AI 提问草稿持久化.
    private val draftStore: DraftStore = SharedPrefsDraftStore("ask_draft"),
) : ViewModel() {

    /**
     * Reading the "text" key here brings back a draft that was typed but never sent.
     */
    private val _ui = MutableStateFlow(AskUi(text = draftStore.read("text")))
    val ui: StateFlow<AskUi> = _ui.asStateFlow()

    // 学习计时.
    private val studyClock = StudyClock()
    /**
     * Zero means load has not run yet, so flushStudyTime records nothing until then.
     */
    private var studyStartedAt: Long = 0L

    fun flushStudyTime() {
        if (studyStartedAt <= 0) return
        // The total is measured from the first load, and studyClock tracks how much of it is
        // already credited, so repeated flushes record only the new part.
        val total = StudyActivityClock.shared.activeSeconds(studyStartedAt)
        val delta = studyClock.pending(total)
        studyClock.markCredited(total)
        if (delta <= 0) return
        viewModelScope.launch { AppContainer.instance.sessionRecorder.recordStudySeconds(delta) }
    }

    fun load() {
        // The start is set only once, so the load call made after a submit keeps the original
        // start time.
        if (studyStartedAt <= 0) studyStartedAt = System.currentTimeMillis()
        viewModelScope.launch {
            // ensure 先跑, 返回非空时只更新状态, 不去拉 status/history.
            val needDownload = linker.ensure()
            // A non-null result replaces the screen state, and status and history are never
            // fetched in that case.
            if (needDownload != null) {
                _ui.update { it.copy(gate = needDownload) }
                return@launch
            }
            _ui.update { it.copy(gate = ExamLoadState.Ready) }
            // 两个请求并发; 各自独立处理失败, 不因为一个炸了整页挂.
            val statusDeferred = async { runCatching { source.status() }.getOrNull() }
            val historyDeferred = async { runCatching { source.history(1) }.getOrNull() }
            val status = statusDeferred.await()
            if (status != null) {
                _ui.update {
                    it.copy(
                        status = status,
                        quotaBlocked = if (status.quota != null && status.quota?.remaining != 0) false else it.quotaBlocked,
                    )
                }
            }
            historyDeferred.await()?.let { page ->
                _ui.update { it.copy(history = page.items ?: emptyList()) }
            }
        }
    }

    fun setText(v: String) {
        _ui.update { it.copy(text = v) }
        // Every edit is persisted, so the draft survives even if the screen is recreated.
        draftStore.write("text", v)
    }

    /** 选完一张图: IO 线程解码+压缩, 超上限就提示用户. */
    fun addImage(picked: com.pelrefen.japanese.platform.PickedImage) {
        val cur = _ui.value
        val cfg = cur.status
        // Only images already attached count toward the limit; one still being prepared does not.
        if (cur.images.size >= cfg.maxImageCount) {
            _ui.update { it.copy(toast = "最多 ${it.status.maxImageCount} 张") }
            return
        }
        _ui.update { it.copy(preparingImage = true) }
        viewModelScope.launch {
            val prepared = withContext(Dispatchers.IO) {
                // If decoding fails the whole block yields null, which leads to the "can't read"
                // toast below.
                val bitmap = AskImagePayload.decode(picked.bytes)
                    ?: return@withContext null
                bitmap to AskImagePayload.prepare(bitmap)
            }
            if (prepared == null) {
                _ui.update { it.copy(preparingImage = false, toast = "这张图读不出来") }
                return@launch
            }
            val (bitmap, bytes) = prepared
            // This size check uses the status captured when the image was picked. The message
            // reports the size in whole KB, for example 614400 bytes shows as 600.
            if (bytes.size > cfg.maxImageSize) {
                _ui.update { it.copy(preparingImage = false, toast = "这张图压完还有 ${bytes.size / 1024} KB，太大了") }
                return@launch
            }
            val payload = "data:image/jpeg;base64," +
                Base64.getEncoder().encodeToString(bytes)
            _ui.update {
                it.copy(
                    images = it.images + PickedImage(System.nanoTime(), bitmap, payload),
                    preparingImage = false,
                )
            }
        }
    }

    fun removeImage(id: Long) {
        _ui.update { it.copy(images = it.images.filterNot { img -> img.id == id }) }
    }

    fun submit() {
        val cur = _ui.value
        // This blocks double sends and sends made while an image is still being compressed.
        if (cur.submitting || cur.preparingImage) return
        val text = cur.text.trim()
        if (text.isEmpty() && cur.images.isEmpty()) {
            _ui.update { it.copy(toast = "说说你想问什么") }
            return
        }
        // 本地先按 status 给的上限拦一道.
        if (text.length > cur.status.maxCharCount) {
            _ui.update { it.copy(toast = "不能超过 ${cur.status.maxCharCount} 字") }
            return
        }
        _ui.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                // The images sent are the ones captured when submit was called.
                val answer = source.submit(text, cur.images.map { it.payload })
                // 发成功了才清草稿, 失败时草稿保留.
                draftStore.clear()
                _ui.update {
                    it.copy(
                        submitting = false,
                        text = "",
                        images = emptyList(),
                        answer = answer,
                    )
                }
                // Study time is credited before load runs again; load keeps the existing start
                // time.
                flushStudyTime()
                load() // 剩余额度和历史都变了, 重拉一次.
            } catch (e: ShadowApiException.QuotaExhausted) {
                val msg = e.message?.takeIf { it.isNotEmpty() } ?: "今天的提问次数用完了"
                // Only the daily-cap reason blocks the send button with a message. An empty server
                // message falls back to the default text.
                if (e.reason == "ask_daily_cap") {
                    // 当天次数用完: 把发送按钮压住.
                    _ui.update { it.copy(submitting = false, quotaBlocked = true, quotaHint = msg) }
                } else {
                    // 其他额度原因: 只提示错误.
                    _ui.update { it.copy(submitting = false, errorMessage = msg) }
                }
            } catch (e: Exception) {
                // On any other failure the text and images stay in place so the user can retry.
                _ui.update { it.copy(submitting = false, errorMessage = e.message ?: "网络错误") }
            }
        }
    }

    fun show(item: AskAnswer) {
        _ui.update { it.copy(answer = item) }
    }

    fun askAnother() {
        _ui.update { it.copy(answer = null) }
    }

    fun delete(item: AskAnswer) {
        // History and the open answer are changed only after the server delete succeeds. If the
        // deleted item is the one on screen, it is closed.
        viewModelScope.launch {
            try {
                source.delete(item.id)
                _ui.update {
                    it.copy(
                        history = it.history.filterNot { h -> h.id == item.id },
                        answer = if (it.answer?.id == item.id) null else it.answer,
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(toast = "删除失败") }
            }
        }
    }

    /**
     * The screen calls this after showing a toast so the same toast is not shown again.
     */
    fun consumeToast() {
        _ui.update { it.copy(toast = null) }
    }

    fun consumeError() {
        _ui.update { it.copy(errorMessage = null) }
    }
}
