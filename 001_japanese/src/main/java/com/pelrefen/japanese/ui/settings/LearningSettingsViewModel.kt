/*
 * Holds the learning-settings screen state and saves every change the user makes. On creation it
 * reads all stored values into one immutable snapshot. Each setter or toggle then writes the new
 * value to the "settings" store and publishes a copied state, so the store and the flow stay in
 * step. Most boolean toggles share one helper that reads the stored value, flips it and hands the
 * result to a reducer. The voice list and audio-cache figures come from the shared audio service,
 * and a collector keeps the voice list live for the ViewModel's lifetime.
 */
package com.pelrefen.japanese.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.WordSortOrder
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.ui.study.AnswerAutoAdvance
import com.pelrefen.japanese.ui.study.RecallFirstGate
import com.pelrefen.japanese.ui.theme.FontSizeLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LearningSettingsViewModel : ViewModel() {
    private val app = AppContainer.instance
    private val prefs: KeyValueStore = app.prefs("settings")
    /**
     * loadState reads app and prefs, and Kotlin runs property initializers from top to bottom, so
     * those two declarations must stay above this one.
     */
    private val _uiState = MutableStateFlow(loadState())

    val uiState: StateFlow<LearningSettingsUiState> = _uiState.asStateFlow()

    init {
        // Each emission of the voice list also recomputes the high-quality flag, so both fields
        // change together. The collection runs in viewModelScope and stops when the ViewModel is
        // cleared.
        viewModelScope.launch {
            app.audioService.japaneseVoices.collect { voices ->
                _uiState.value = _uiState.value.copy(
                    japaneseVoices = voices,
                    hasHighQualityJapaneseVoice = app.audioService.hasHighQualityJapaneseVoice(),
                )
            }
        }
    }

    fun setWordSortOrder(order: WordSortOrder) {
        // Only the raw string is stored. loadState turns it back into an order with fromRawValue
        // and uses FREQUENCY when nothing has been saved.
        prefs.edit().putString("word_sort_order", order.rawValue).apply()
        _uiState.value = _uiState.value.copy(wordSortOrder = order)
    }

    fun toggleShowRomaji() {
        updateBoolean("show_romaji") { state, enabled -> state.copy(showRomaji = enabled) }
    }

    fun toggleAutoPlay() {
        updateBoolean("auto_play") { state, enabled -> state.copy(autoPlay = enabled) }
    }

    fun toggleRecallFirstReview() {
        updateBoolean("recall_first_review") { state, enabled -> state.copy(recallFirstReview = enabled) }
    }

    fun toggleShowStroke() {
        updateBoolean("show_stroke") { state, enabled -> state.copy(showStroke = enabled) }
    }

    fun setFontSizeLevel(level: FontSizeLevel) {
        // FontSizeLevel owns how the level is encoded, and loadState reads it back through
        // FontSizeLevel.read.
        FontSizeLevel.write(prefs, level)
        _uiState.value = _uiState.value.copy(fontSizeLevel = level)
    }

    fun toggleClassicMemoryHook() {
        updateBoolean("classic_show_memory_hook") { state, enabled -> state.copy(classicShowMemoryHook = enabled) }
    }

    fun toggleClassicExamples() {
        updateBoolean("classic_show_examples") { state, enabled -> state.copy(classicShowExamples = enabled) }
    }

    fun toggleClassicRelatedWords() {
        updateBoolean("classic_show_related_words") { state, enabled -> state.copy(classicShowRelatedWords = enabled) }
    }

    fun toggleSimpleMemoryHook() {
        updateBoolean("simple_show_memory_hook") { state, enabled -> state.copy(simpleShowMemoryHook = enabled) }
    }

    fun toggleSimpleExamples() {
        updateBoolean("simple_show_examples") { state, enabled -> state.copy(simpleShowExamples = enabled) }
    }

    fun toggleSimpleRelatedWords() {
        updateBoolean("simple_show_related_words") { state, enabled -> state.copy(simpleShowRelatedWords = enabled) }
    }

    fun toggleEndlessMode() {
        updateBoolean("endless_mode") { state, enabled -> state.copy(endlessMode = enabled) }
    }

    fun toggleAutoAdvanceOnCorrect() {
        updateBoolean("auto_advance_on_correct") { state, enabled -> state.copy(autoAdvanceOnCorrect = enabled) }
    }

    fun toggleSpeedGate() {
        updateBoolean("speed_gate_enabled") { state, enabled -> state.copy(speedGateEnabled = enabled) }
    }

    fun toggleFsrs() {
        // The flip is based on the current state, not the store. The setting is saved as the
        // string "fsrs" or "sm2", and loadState treats any value other than "sm2", including a
        // missing one, as FSRS enabled.
        val next = !_uiState.value.fsrsEnabled
        prefs.edit().putString("review_algorithm", if (next) "fsrs" else "sm2").apply()
        _uiState.value = _uiState.value.copy(fsrsEnabled = next)
    }

    fun setSpeedThreshold(ms: Int) {
        // The value is stored exactly as given. When nothing is saved, loadState uses 2000 ms here
        // and 3000 ms for the grind threshold.
        prefs.edit().putInt("speed_threshold_ms", ms).apply()
        _uiState.value = _uiState.value.copy(speedThresholdMs = ms)
    }

    fun setGrindThreshold(ms: Int) {
        prefs.edit().putInt("grind_threshold_ms", ms).apply()
        _uiState.value = _uiState.value.copy(grindThresholdMs = ms)
    }

    fun setPreferredJapaneseVoiceId(voiceId: String) {
        // The voice id is saved by the audio service rather than this store, and loadState reads
        // it back from the same service.
        app.audioService.setPreferredJapaneseVoiceId(voiceId)
        _uiState.value = _uiState.value.copy(preferredJapaneseVoiceId = voiceId)
    }

    // Falls back to the automatic label when no voice is chosen or the chosen one is not available.
    fun preferredJapaneseVoiceDescription(state: LearningSettingsUiState = _uiState.value): String {
        if (state.preferredJapaneseVoiceId.isBlank()) {
            return "\u81ea\u52a8\uff08\u4f18\u5148\u6700\u9ad8\u8d28\u91cf\uff09"
        }
        val voice = state.japaneseVoices.firstOrNull { it.id == state.preferredJapaneseVoiceId }
        return voice?.label ?: "\u81ea\u52a8\uff08\u4f18\u5148\u6700\u9ad8\u8d28\u91cf\uff09"
    }

    fun clearAudioCache() {
        app.audioService.clearPronunciationCache()
        // Re-reading the figures after clearing makes the count and byte size show the emptied
        // cache right away.
        refreshAudioCacheStats()
    }

    fun refreshAudioCacheStats() {
        _uiState.value = _uiState.value.copy(
            audioCacheBytes = app.audioService.cachedPronunciationBytes(),
            audioCacheCount = app.audioService.cachedPronunciationCount(),
        )
    }

    /**
     * With no argument, this formats the byte count from the current state.
     */
    fun formatAudioCacheSize(bytes: Long = _uiState.value.audioCacheBytes): String =
        LearningSettingsFormat.formatAudioCacheSize(bytes)

    private fun updateBoolean(
        key: String,
        reducer: (LearningSettingsUiState, Boolean) -> LearningSettingsUiState,
    ) {
        // The current value comes from the store, using the same default loadState would apply.
        // For example, an unsaved "simple_show_memory_hook" reads false, so the first toggle
        // stores true. If defaultBoolean disagreed with loadState, that first toggle would store
        // the value the screen already shows.
        val current = prefs.getBoolean(key, defaultBoolean(key))
        val next = !current
        prefs.edit().putBoolean(key, next).apply()
        _uiState.value = reducer(_uiState.value, next)
    }

    private fun loadState(): LearningSettingsUiState {
        // The audio-cache figures are read only once here. They change later only through
        // refreshAudioCacheStats or clearAudioCache.
        return LearningSettingsUiState(
            wordSortOrder = WordSortOrder.fromRawValue(
                prefs.getString("word_sort_order", WordSortOrder.FREQUENCY.rawValue)
            ),
            showRomaji = prefs.getBoolean("show_romaji", true),
            autoPlay = prefs.getBoolean("auto_play", true),
            recallFirstReview = RecallFirstGate.isEnabled(prefs),
            showStroke = prefs.getBoolean("show_stroke", true),
            fontSizeLevel = FontSizeLevel.read(prefs),
            classicShowMemoryHook = prefs.getBoolean("classic_show_memory_hook", true),
            classicShowExamples = prefs.getBoolean("classic_show_examples", true),
            classicShowRelatedWords = prefs.getBoolean("classic_show_related_words", true),
            simpleShowMemoryHook = prefs.getBoolean("simple_show_memory_hook", false),
            simpleShowExamples = prefs.getBoolean("simple_show_examples", true),
            simpleShowRelatedWords = prefs.getBoolean("simple_show_related_words", false),
            endlessMode = prefs.getBoolean("endless_mode", false),
            autoAdvanceOnCorrect = AnswerAutoAdvance.isEnabled(prefs),
            fsrsEnabled = prefs.getString("review_algorithm", "fsrs") != "sm2",
            speedGateEnabled = prefs.getBoolean("speed_gate_enabled", false),
            speedThresholdMs = prefs.getInt("speed_threshold_ms", 2_000),
            grindThresholdMs = prefs.getInt("grind_threshold_ms", 3_000),
            audioCacheBytes = app.audioService.cachedPronunciationBytes(),
            audioCacheCount = app.audioService.cachedPronunciationCount(),
            preferredJapaneseVoiceId = app.audioService.preferredJapaneseVoiceId(),
            japaneseVoices = app.audioService.japaneseVoices.value,
            hasHighQualityJapaneseVoice = app.audioService.hasHighQualityJapaneseVoice(),
        )
    }

    /**
     * Any key not listed defaults to true. A new boolean setting whose default is false needs an
     * entry here that matches its default in loadState.
     */
    private fun defaultBoolean(key: String): Boolean = when (key) {
        "auto_advance_on_correct" -> true
        "simple_show_related_words" -> false
        "recall_first_review" -> true
        "simple_show_memory_hook" -> false
        "endless_mode" -> false
        "speed_gate_enabled" -> false
        else -> true
    }
}
