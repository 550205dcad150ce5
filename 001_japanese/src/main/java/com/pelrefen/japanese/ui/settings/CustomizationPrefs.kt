/*
 * Keeps study-screen layout presets, gesture bindings and word-push display text in a
 * KeyValueStore. Custom layout presets live as one JSON array under LAYOUT_PRESETS, and built-ins
 * are always put in front of them when read. The active preset is kept only as an id string, which
 * falls back to "builtin.default" when it is missing or matches no preset. Every write reads the
 * whole custom list, changes it in memory and writes the whole array back.
 */
package com.pelrefen.japanese.ui.settings

import com.pelrefen.japanese.domain.model.ActionButtonId
import com.pelrefen.japanese.domain.model.ButtonPosition
import com.pelrefen.japanese.domain.model.GestureBindings
import com.pelrefen.japanese.domain.model.GestureTrigger
import com.pelrefen.japanese.domain.model.LayoutConstraints
import com.pelrefen.japanese.domain.model.StudyLayoutPreset
import com.pelrefen.japanese.domain.model.SwipeAction
import com.pelrefen.japanese.domain.model.WordPushMode
import com.pelrefen.japanese.platform.KeyValueStore
import org.json.JSONArray
import org.json.JSONObject

object CustomizationPrefs {

    /**
     * Holds only custom presets; built-in entries are dropped both when this is written and when
     * it is read.
     */
    const val LAYOUT_PRESETS = "layout_presets_v1"
    const val ACTIVE_LAYOUT_PRESET_ID = "active_layout_preset_id"
    const val WORD_PUSH_ENABLED = "word_push_enabled"
    const val WORD_PUSH_INTERVAL_MINUTES = "word_push_interval_minutes"
    const val WORD_PUSH_START_HOUR = "word_push_start_hour"
    const val WORD_PUSH_START_MINUTE = "word_push_start_minute"
    const val WORD_PUSH_END_HOUR = "word_push_end_hour"
    const val WORD_PUSH_END_MINUTE = "word_push_end_minute"
    const val WORD_PUSH_COUNT = "word_push_count"
    const val WORD_PUSH_MODE = "word_push_mode"

    private const val SHAKE_DETAIL_MIGRATED = "gesture_shake_detail_migrated"

    /**
     * One store key per trigger, so each trigger's binding is read and written on its own.
     */
    fun gestureBindingKey(trigger: GestureTrigger): String = "gesture_binding_${trigger.rawValue}"

    /**
     * Built-ins always come first, so their order never depends on what is stored.
     */
    fun readLayoutPresets(prefs: KeyValueStore): List<StudyLayoutPreset> {
        val custom = readCustomLayoutPresets(prefs)
        return StudyLayoutPreset.allBuiltin + custom
    }

    fun readActiveLayoutPreset(prefs: KeyValueStore): StudyLayoutPreset {
        val presets = readLayoutPresets(prefs)
        val activeId = prefs.getString(ACTIVE_LAYOUT_PRESET_ID, "builtin.default")
        // A stale id, such as one whose preset was deleted elsewhere, resolves to the built-in
        // default.
        return presets.firstOrNull { it.id == activeId } ?: StudyLayoutPreset.builtinDefault
    }

    fun saveLayoutDraft(
        prefs: KeyValueStore,
        editingPresetId: String,
        draftPositions: Map<ActionButtonId, ButtonPosition>,
    ): StudyLayoutPreset? {
        val all = readLayoutPresets(prefs)
        // An unknown id is treated like the built-in default, so saving it creates a new custom
        // preset.
        val editing = all.firstOrNull { it.id == editingPresetId } ?: StudyLayoutPreset.builtinDefault
        val customList = all.filterNot { it.isBuiltin }.toMutableList()
        // Positions are clamped and snapped before they are stored, so stored presets never hold
        // raw drag values.
        val sanitized = draftPositions.mapValues { LayoutConstraints.clampedAndSnapped(it.value) }
        // At most 3 custom presets; saving a built-in one creates a new custom preset.
        val saved: StudyLayoutPreset = if (!editing.isBuiltin) {
            val updated = editing.copy(positions = sanitized)
            val idx = customList.indexOfFirst { it.id == editing.id }
            if (idx >= 0) customList[idx] = updated else {
                // Only reached when the edited custom preset is no longer in the stored list; it
                // is re-added only while the cap of 3 is not reached.
                if (customList.size >= 3) return null
                customList.add(updated)
            }
            updated
        } else {
            if (customList.size >= 3) return null
            val created = StudyLayoutPreset(
                id = "custom.${System.currentTimeMillis()}",
                name = "我的布局",
                isBuiltin = false,
                positions = sanitized,
            )
            customList.add(created)
            created
        }
        writeCustomLayoutPresets(prefs, customList)
        // A successful save always makes the saved preset active, whether it was updated or
        // created.
        prefs.edit().putString(ACTIVE_LAYOUT_PRESET_ID, saved.id).apply()
        return saved
    }

    fun deleteLayoutPreset(prefs: KeyValueStore, presetId: String): Boolean {
        val customList = readCustomLayoutPresets(prefs).toMutableList()
        // Returns false when no custom preset has this id, which includes every built-in id, and
        // nothing is written.
        if (!customList.removeAll { it.id == presetId }) return false
        // One editor writes the list and the active id together, so the active id never points at
        // the preset that was just removed.
        val editor = prefs.edit()
        editor.putString(LAYOUT_PRESETS, encodeLayoutPresets(customList).toString())
        if (prefs.getString(ACTIVE_LAYOUT_PRESET_ID, "builtin.default") == presetId) {
            editor.putString(ACTIVE_LAYOUT_PRESET_ID, "builtin.default")
        }
        editor.apply()
        return true
    }

    fun renameLayoutPreset(prefs: KeyValueStore, presetId: String, newName: String): Boolean {
        val trimmed = newName.trim()
        // A name that is empty or only whitespace is rejected and the stored name is kept.
        if (trimmed.isBlank()) return false
        val customList = readCustomLayoutPresets(prefs).toMutableList()
        val idx = customList.indexOfFirst { it.id == presetId && !it.isBuiltin }
        if (idx < 0) return false
        customList[idx] = customList[idx].copy(name = trimmed)
        writeCustomLayoutPresets(prefs, customList)
        return true
    }

    // One-time migration: a shake bound to "previous word" is switched to "show detail".
    private fun migrateRedundantShakeIfNeeded(prefs: KeyValueStore) {
        if (prefs.getBoolean(SHAKE_DETAIL_MIGRATED, false)) return
        val key = gestureBindingKey(GestureTrigger.SHAKE)
        val current = prefs.getString(key, null)
        // The flag is set even when no change is made, so the check runs only once per store.
        val editor = prefs.edit().putBoolean(SHAKE_DETAIL_MIGRATED, true)
        if (current == SwipeAction.PREVIOUS_WORD.rawValue) {
            editor.putString(key, SwipeAction.SHOW_DETAIL.rawValue)
        }
        editor.apply()
    }

    fun readGestureBindings(prefs: KeyValueStore): GestureBindings {
        // Runs before the bindings are read, so the first read already sees the migrated shake
        // action.
        migrateRedundantShakeIfNeeded(prefs)
        var bindings = GestureBindings.factoryDefault
        GestureTrigger.entries.forEach { trigger ->
            val raw = prefs.getString(gestureBindingKey(trigger), GestureBindings.factoryDefault.actionFor(trigger).rawValue)
            val action = SwipeAction.fromRawValue(raw)
            bindings = bindings.withAction(trigger, action)
        }
        return bindings
    }

    fun readWordPushMode(prefs: KeyValueStore): WordPushMode {
        val raw = prefs.getString(WORD_PUSH_MODE, WordPushMode.MIXED.rawValue)
        return WordPushMode.fromRawValue(raw)
    }

    fun formatTime(hour: Int, minute: Int): String {
        // Pads to two digits without truncating, for example (7, 5) gives "07:05".
        return "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
    }

    fun formatWordPushSummary(
        intervalMinutes: Int,
        startHour: Int,
        startMinute: Int,
        endHour: Int,
        endMinute: Int,
        count: Int,
    ): String {
        val start = formatTime(startHour, startMinute)
        val end = formatTime(endHour, endMinute)
        // For example (30, 9, 0, 21, 30, 5) gives "30分钟 · 09:00-21:30 · 5词".
        return "${intervalMinutes}分钟 · $start-$end · ${count}词"
    }

    private fun readCustomLayoutPresets(prefs: KeyValueStore): List<StudyLayoutPreset> {
        // A missing key means there are no custom presets yet.
        val raw = prefs.getString(LAYOUT_PRESETS, null) ?: return emptyList()
        // Any JSON parse error makes the whole list empty, not partial.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length())
                .mapNotNull { decodeLayoutPreset(array.optJSONObject(it)) }
                .filterNot { it.isBuiltin }
        }.getOrDefault(emptyList())
    }

    private fun writeCustomLayoutPresets(
        prefs: KeyValueStore,
        presets: List<StudyLayoutPreset>,
    ) {
        prefs.edit()
            .putString(
                LAYOUT_PRESETS,
                encodeLayoutPresets(presets.filterNot { it.isBuiltin }).toString(),
            )
            .apply()
    }

    /**
     * Each preset becomes {id, name, isBuiltin, positions}, where positions maps a button rawValue
     * to {xPct, yPct, visible}; decodeLayoutPreset reads this shape back.
     */
    private fun encodeLayoutPresets(presets: List<StudyLayoutPreset>): JSONArray {
        val array = JSONArray()
        presets.forEach { preset ->
            val positions = JSONObject()
            preset.positions.forEach { (id, item) ->
                positions.put(
                    id.rawValue,
                    JSONObject()
                        .put("xPct", item.xPct)
                        .put("yPct", item.yPct)
                        .put("visible", item.visible),
                )
            }
            array.put(
                JSONObject()
                    .put("id", preset.id)
                    .put("name", preset.name)
                    .put("isBuiltin", preset.isBuiltin)
                    .put("positions", positions),
            )
        }
        return array
    }

    private fun decodeLayoutPreset(json: JSONObject?): StudyLayoutPreset? {
        if (json == null) return null
        // A preset with no id, or a blank one, is dropped entirely.
        val id = json.optString("id").takeIf { it.isNotBlank() } ?: return null
        val name = json.optString("name").takeIf { it.isNotBlank() } ?: "我的布局"
        val isBuiltin = json.optBoolean("isBuiltin", false)
        // A preset without a positions object is dropped, not filled with defaults.
        val posJson = json.optJSONObject("positions") ?: return null
        val positions = buildMap<ActionButtonId, ButtonPosition> {
            ActionButtonId.entries.forEach { buttonId ->
                val item = posJson.optJSONObject(buttonId.rawValue) ?: return@forEach
                put(
                    buttonId,
                    LayoutConstraints.clampedAndSnapped(
                        ButtonPosition(
                            xPct = item.optDouble("xPct", 0.5),
                            yPct = item.optDouble("yPct", 0.9),
                            visible = item.optBoolean("visible", true),
                        ),
                    ),
                )
            }
        }
        // Buttons missing from the stored preset fall back to the built-in default positions.
        return StudyLayoutPreset(
            id = id,
            name = name,
            isBuiltin = isBuiltin,
            positions = StudyLayoutPreset.builtinDefault.positions + positions,
        )
    }
}
