/*
 * Holds the mini window settings as Compose state, loaded once from the KeyValueStore at
 * construction. Each update method sets the state and then writes the same value back, keeping the
 * UI and the store in step. Missing or unknown stored values fall back: skin to NOTE, hotkey to
 * the first preset, and opacity to 0.90 kept at or above MIN_OPACITY. Position is held in plain
 * fields rather than Compose state, and the intro flag is read from the store on every access.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelrefen.japanese.platform.KeyValueStore

/**
 * Persisted preferences over the [KeyValueStore] facade. Reads in the ctor,
 * writes on each change; Compose state mirrors the stored values.
 */
class MiniStudyPrefs(private val store: KeyValueStore) {

    /**
     * The stored value is matched against enum names, so a name that matches no entry gives NOTE.
     */
    var skin by mutableStateOf(
        MiniSkin.entries.firstOrNull { it.name == store.getString(KEY_SKIN, null) } ?: MiniSkin.NOTE,
    )
        private set

    /**
     * A stored value of 0.1 is raised to 0.30 here, and updateOpacity clamps the same way before
     * persisting.
     */
    var opacity by mutableStateOf(store.getFloat(KEY_OPACITY, 0.90f).coerceIn(MIN_OPACITY, 1f))
        private set

    var hotkey by mutableStateOf(HotkeyOptions.byStroke(store.getString(KEY_HOTKEY, null)))
        private set

    /** Defaults to on. */
    var hideFromCapture by mutableStateOf(store.getBoolean(KEY_HIDE_CAPTURE, true))
        private set

    var showRomaji by mutableStateOf(store.getBoolean(KEY_ROMAJI, false))
        private set

    /** Remembered position; -1 when none has been saved yet. */
    var x = store.getInt(KEY_X, -1)
        private set
    var y = store.getInt(KEY_Y, -1)
        private set

    fun updateSkin(value: MiniSkin) { skin = value; store.edit().putString(KEY_SKIN, value.name).apply() }
    fun updateOpacity(value: Float) { opacity = value.coerceIn(MIN_OPACITY, 1f); store.edit().putFloat(KEY_OPACITY, opacity).apply() }
    fun updateHotkey(value: HotkeyOption) { hotkey = value; store.edit().putString(KEY_HOTKEY, value.stroke).apply() }
    fun updateHideFromCapture(value: Boolean) { hideFromCapture = value; store.edit().putBoolean(KEY_HIDE_CAPTURE, value).apply() }
    fun updateShowRomaji(value: Boolean) { showRomaji = value; store.edit().putBoolean(KEY_ROMAJI, value).apply() }
    fun savePosition(px: Int, py: Int) {
        x = px; y = py
        // Both coordinates go into one edit, so they are applied together.
        store.edit().putInt(KEY_X, px).putInt(KEY_Y, py).apply()
    }

    /** Whether the first-launch intro has already been shown. */
    val hasSeenIntro: Boolean get() = store.getBoolean(KEY_INTRO, false)
    fun markIntroSeen() { store.edit().putBoolean(KEY_INTRO, true).apply() }

    companion object {
        const val MIN_OPACITY = 0.30f
        private const val KEY_SKIN = "skin"
        private const val KEY_OPACITY = "opacity"
        private const val KEY_HOTKEY = "hotkey"
        private const val KEY_HIDE_CAPTURE = "hide_from_capture"
        private const val KEY_ROMAJI = "show_romaji"
        private const val KEY_X = "x"
        private const val KEY_Y = "y"
        private const val KEY_INTRO = "intro_seen"
    }
}
