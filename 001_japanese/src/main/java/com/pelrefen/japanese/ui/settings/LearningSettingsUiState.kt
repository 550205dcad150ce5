/*
 * Holds every learning-settings value as one immutable snapshot, each field with a default so a
 * no-argument construction gives a complete initial state; as a data class, a change yields a new
 * copy rather than a mutation.
 */
package com.pelrefen.japanese.ui.settings

import com.pelrefen.japanese.domain.model.WordSortOrder
import com.pelrefen.japanese.platform.JapaneseTtsVoice
import com.pelrefen.japanese.ui.theme.FontSizeLevel

/**
 * Classic and simple modes keep separate display toggles: classic shows hook, examples and related
 * words by default, while simple shows only examples. The speed thresholds are in milliseconds,
 * and the audio cache and voice list start at zero and empty.
 */
data class LearningSettingsUiState(
    val wordSortOrder: WordSortOrder = WordSortOrder.FREQUENCY,
    val showRomaji: Boolean = true,
    val autoPlay: Boolean = true,
    val recallFirstReview: Boolean = true,
    val showStroke: Boolean = true,
    val fontSizeLevel: FontSizeLevel = FontSizeLevel.DEFAULT,
    // Display toggles (per mode)
    val classicShowMemoryHook: Boolean = true,
    val classicShowExamples: Boolean = true,
    val classicShowRelatedWords: Boolean = true,
    val simpleShowMemoryHook: Boolean = false,
    val simpleShowExamples: Boolean = true,
    val simpleShowRelatedWords: Boolean = false,
    // Endless mode
    val endlessMode: Boolean = false,
    val autoAdvanceOnCorrect: Boolean = true,
    val fsrsEnabled: Boolean = true,
    // Speed awareness
    val speedGateEnabled: Boolean = false,
    val speedThresholdMs: Int = 2000,
    val grindThresholdMs: Int = 3000,
    // Audio cache
    val audioCacheBytes: Long = 0L,
    val audioCacheCount: Int = 0,
    // Japanese TTS voices
    val preferredJapaneseVoiceId: String = "",
    val japaneseVoices: List<JapaneseTtsVoice> = emptyList(),
    val hasHighQualityJapaneseVoice: Boolean = false,
)
