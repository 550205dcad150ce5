/*
 * Immutable snapshot of the customization screen: Pro status, layout presets with the selected id,
 * gesture bindings and word-push schedule, plus derived lookups for the active preset, custom
 * preset count and feature gating.
 */
package com.pelrefen.japanese.ui.settings

import com.pelrefen.japanese.domain.model.GestureBindings
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.domain.model.StudyLayoutPreset
import com.pelrefen.japanese.domain.model.WordPushMode

data class CustomizationSettingsUiState(
    val isPro: Boolean = false,
    val layoutPresets: List<StudyLayoutPreset> = StudyLayoutPreset.allBuiltin,
    val activeLayoutPresetId: String = "builtin.default",
    val gestureBindings: GestureBindings = GestureBindings.factoryDefault,
    val wordPushEnabled: Boolean = false,
    val wordPushIntervalMinutes: Int = 120,
    val wordPushStartHour: Int = 8,
    val wordPushStartMinute: Int = 0,
    val wordPushEndHour: Int = 22,
    val wordPushEndMinute: Int = 0,
    val wordPushCount: Int = 1,
    val wordPushMode: WordPushMode = WordPushMode.MIXED
) {
    /**
     * Never null: an id matching no listed preset, such as one whose preset was dropped from
     * layoutPresets, falls back to the builtin default.
     */
    val activeLayoutPreset: StudyLayoutPreset
        get() = layoutPresets.firstOrNull { it.id == activeLayoutPresetId }
            ?: StudyLayoutPreset.builtinDefault

    /**
     * Recomputed on each read and counts only presets whose isBuiltin is false.
     */
    val customPresetsCount: Int
        get() = layoutPresets.count { !it.isBuiltin }

    /**
     * Passes this snapshot's isPro to the feature's own availability check.
     */
    fun canUse(feature: ProFeature): Boolean = feature.isAvailable(isPro)
}
