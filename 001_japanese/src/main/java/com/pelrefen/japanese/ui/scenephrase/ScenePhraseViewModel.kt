/*
 * Drives one scene-phrase practice session. It loads saved progress for every store card, builds a
 * queue from a chosen lesson or from the due cards, and steps through that queue as the user
 * reveals, plays and rates each card. Each rating is written through the repository at most once
 * per card uid per session, then tracked in analytics and followed by a sync request. Practice
 * time runs while a card is showing and pauses when the queue runs out, on stop, or when the view
 * model is cleared.
 */
package com.pelrefen.japanese.ui.scenephrase

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.GuestPhraseProgress
import com.pelrefen.japanese.data.repository.ScenePhraseRepository
import com.pelrefen.japanese.domain.model.ScenePhraseCard
import com.pelrefen.japanese.domain.model.ScenePhraseCategory
import com.pelrefen.japanese.domain.model.ScenePhraseLevelFilter
import com.pelrefen.japanese.domain.model.ScenePhraseRating
import com.pelrefen.japanese.service.PracticeTimeRecorder
import com.pelrefen.japanese.service.ScenePhraseAnalytics
import com.pelrefen.japanese.service.ScenePhraseStore

import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

class ScenePhraseViewModel : ViewModel() {
    private val app = AppContainer.instance
    private val repository = ScenePhraseRepository(app.database)
    private val store = ScenePhraseStore(app.context)
    private val analytics = ScenePhraseAnalytics(app.database)
    val categories: List<ScenePhraseCategory> = store.categories
    private val timeRecorder = PracticeTimeRecorder { seconds -> app.sessionRecorder.recordStudySeconds(seconds) }
    /**
     * Strips the "N" from the stored target, so "N3" becomes defaultCap(3). A missing or
     * unparseable value falls back to 5.
     */
    private val learningCap: Int get() {
        val jlpt = app.context.prefs("settings").getString("jlpt_target", "N5") ?: "N5"
        return ScenePhraseLevelFilter.defaultCap(jlpt.removePrefix("N").toIntOrNull() ?: 5)
    }
    private var sessionLevel = learningCap.toString()
    /**
     * Falls back to learningCap when no cap is stored. It is read only for the entered event,
     * while session events use sessionLevel.
     */
    private val level: String get() = app.context.prefs("settings").getInt("scene_phrase_level_cap", learningCap).toString()

    /**
     * Timer calls are launched on the application scope rather than viewModelScope, because
     * viewModelScope is already cancelled by the time onCleared calls stop. Resuming only happens
     * while a card is showing.
     */
    fun resumeTime() { card?.let { app.applicationScope.launch { timeRecorder.resume() } } }
    fun pauseTime() { app.applicationScope.launch { timeRecorder.pause() } }
    fun entered(source: String = "practice") {
        viewModelScope.launch { analytics.track("scene_phrases_entered", mapOf("source" to source, "level" to level)) }
    }

    var progress by mutableStateOf<Map<Long, GuestPhraseProgress>>(emptyMap()); private set
    var queue by mutableStateOf<List<ScenePhraseCard>>(emptyList()); private set
    var index by mutableStateOf(0); private set
    var revealed by mutableStateOf(false); private set
    var saving by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var title by mutableStateOf(""); private set
    var intro by mutableStateOf(""); private set
    var ratings by mutableStateOf<Map<Long, ScenePhraseRating>>(emptyMap()); private set
    // Card uids whose rating has already been saved in this session
    private val recorded = mutableSetOf<Long>()
    private var sessionId = UUID.randomUUID().toString()
    private var startedKey: String? = null

    init { refresh() }

    /**
     * This is null when the queue is empty or when index has moved past the last card, which is
     * how the end of a session is detected.
     */
    val card get() = queue.getOrNull(index)
    fun refresh() { viewModelScope.launch {
        try { progress = repository.progress(store.cards.map { it.uid }); error = null }
        catch (e: CancellationException) { throw e } catch (e: Exception) { error = "读取进度失败，请重试" }
    } }
    fun start(key: String) {
        // Repeating a call with the started key does not reset the queue. startedKey is set only
        // after a successful load, so a failed load can be retried with the same key.
        if (startedKey == key) return
        viewModelScope.launch {
            try {
                progress = repository.progress(store.cards.map { it.uid })
                val lesson = store.lessons.firstOrNull { it.id == key }
                title = lesson?.title ?: "复习到期的短句"; intro = lesson?.scene.orEmpty()
                // An unknown key gives an empty queue with the fallback title. The due queue is
                // computed from the progress loaded just above.
                queue = if (key == "due") due else lesson?.cards.orEmpty(); sessionLevel = (lesson?.level ?: learningCap).toString(); startedKey = key
                if (queue.isNotEmpty()) timeRecorder.resume()
                analytics.track("scene_phrase_session_started", mapOf("source" to if (key == "due") "due" else "lesson", "level" to sessionLevel, "session_id" to sessionId, "card_count" to queue.size.toString()))
                queue.forEach { app.audioService.prefetchSentence(ScenePhraseStore.audioUrl(it)) }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { error = "读取场景失败，请返回后重试" }
        }
    }
    fun reveal() { revealed = true; play() }
    fun play(rate: Float = 1f) { card?.let { viewModelScope.launch { app.audioService.playSentence(it.ja, ScenePhraseStore.audioUrl(it), rate) } } }
    fun rate(rating: ScenePhraseRating) {
        val current = card ?: return
        // This guard stops a double tap from saving or advancing twice while a save is still
        // running.
        if (saving) return
        saving = true
        viewModelScope.launch {
            try {
                // After retryMissed re-queues a card, it is not written or tracked again, but its
                // local rating still updates.
                if (current.uid !in recorded) {
                    val result = repository.rate(current.uid, rating, sessionId); recorded += current.uid
                    analytics.track("scene_phrase_rated", mapOf("source" to if (startedKey == "due") "due" else "lesson", "level" to sessionLevel, "session_id" to sessionId, "uid" to current.uid.toString(), "rating" to (rating.ordinal + 1).toString(), "recorded" to result.recorded.toString()))
                }
                ratings = ratings + (current.uid to rating)
                app.audioService.stop(); revealed = false; index++; error = null
                // Time is paused after the last card. Otherwise the time so far is flushed.
                if (card == null) timeRecorder.pause() else timeRecorder.flush()
                app.requestSyncSoon()
            } catch (e: Exception) { if (e is CancellationException) throw e; error = "保存失败，请再试一次" }
            finally { saving = false }
        }
    }
    /**
     * missed is read before ratings is cleared, and the order matters. For example, with three
     * cards where one was rated GOT, the new queue holds the other two, including any unrated
     * card.
     */
    fun retryMissed() { queue = missed; index = 0; ratings = emptyMap(); revealed = false; resumeTime() }
    fun stop() { app.audioService.stop(); pauseTime() }
    val missed: List<ScenePhraseCard> get() = queue.filter { ratings[it.uid] != ScenePhraseRating.GOT }
    /**
     * Due status is checked against the current time on every read.
     */
    val due: List<ScenePhraseCard> get() = store.cards.filter { progress[it.uid]?.isDue(LocalDateTime.now()) == true }
    override fun onCleared() { stop() }
}
