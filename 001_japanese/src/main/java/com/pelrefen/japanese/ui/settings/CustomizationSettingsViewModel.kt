/*
 * Holds the customization settings screen state in one StateFlow and mirrors each change into the
 * "settings" SharedPreferences, writing preferences first and state second. The state is first
 * built by loadState from stored values with per-key defaults, and a coroutine then keeps isPro
 * current from the store service. Gesture and layout-preset actions check canUse against a Pro
 * feature and return false without writing anything when it fails. Word-push setters are not
 * gated: they clamp their input, persist it, update state and then call syncWordPushSchedule, so
 * the reminder is rescheduled or cancelled from the freshly updated state.
 */
package com.pelrefen.japanese.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.GestureBindings
import com.pelrefen.japanese.domain.model.GestureTrigger
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.domain.model.SwipeAction
import com.pelrefen.japanese.domain.model.WordPushMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CustomizationSettingsViewModel : ViewModel() {
    private val app = AppContainer.instance
    private val prefs = app.prefs("settings")

    /**
     * Initialized through loadState during construction, so app and prefs must be declared above
     * this field; property initializers run in order, and moving it higher would read them before
     * they are set.
     */
    private val _uiState = MutableStateFlow(loadState())
    val uiState: StateFlow<CustomizationSettingsUiState> = _uiState.asStateFlow()

    init {
        // React to Pro status changes.
        viewModelScope.launch {
            // Each emitted status replaces only isPro and leaves every other field untouched; the
            // starting value came from checkProStatus in loadState.
            app.storeService.isPro.collect { isPro ->
                _uiState.value = _uiState.value.copy(isPro = isPro)
            }
        }
    }

    // ── 滑动手势 ──

    fun setGestureBinding(trigger: GestureTrigger, action: SwipeAction): Boolean {
        // When the feature is unavailable, this returns false and nothing is persisted, so the
        // caller can react to the refusal.
        if (!_uiState.value.canUse(ProFeature.SWIPE_CUSTOMIZATION)) return false
        // The key is derived from the trigger, so each trigger's action is stored independently as
        // the action's rawValue.
        prefs.edit().putString(
            CustomizationPrefs.gestureBindingKey(trigger),
            action.rawValue,
        ).apply()
        _uiState.value = _uiState.value.copy(
            gestureBindings = _uiState.value.gestureBindings.withAction(trigger, action),
        )
        return true
    }

    fun resetGestureBindings(): Boolean {
        if (!_uiState.value.canUse(ProFeature.SWIPE_CUSTOMIZATION)) return false
        val editor = prefs.edit()
        // One editor collects the factory default for every trigger and commits once. Defaults are
        // written explicitly rather than the keys being removed.
        GestureTrigger.entries.forEach { trigger ->
            editor.putString(
                CustomizationPrefs.gestureBindingKey(trigger),
                GestureBindings.factoryDefault.actionFor(trigger).rawValue,
            )
        }
        editor.apply()
        _uiState.value = _uiState.value.copy(gestureBindings = GestureBindings.factoryDefault)
        return true
    }

    // ── 单词推送 ──

    fun setWordPushEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("word_push_enabled", enabled).apply()
        _uiState.value = _uiState.value.copy(wordPushEnabled = enabled)
        // Passes the just-updated state, so the scheduler receives the new value together with all
        // the other current word-push fields.
        syncWordPushSchedule(_uiState.value)
    }

    fun setWordPushMode(mode: WordPushMode) {
        prefs.edit().putString("word_push_mode", mode.rawValue).apply()
        _uiState.value = _uiState.value.copy(wordPushMode = mode)
        syncWordPushSchedule(_uiState.value)
    }

    fun adjustWordPushInterval(deltaMinutes: Int) {
        val current = _uiState.value.wordPushIntervalMinutes
        // Clamped to 1..720 minutes rather than wrapped, so 700 plus 60 stops at 720.
        val next = (current + deltaMinutes).coerceIn(1, 720)
        setWordPushInterval(next)
    }

    fun setWordPushInterval(minutes: Int) {
        val clamped = minutes.coerceIn(1, 720)
        prefs.edit().putInt("word_push_interval_minutes", clamped).apply()
        _uiState.value = _uiState.value.copy(wordPushIntervalMinutes = clamped)
        syncWordPushSchedule(_uiState.value)
    }

    fun adjustWordPushStart(deltaMinutes: Int) {
        // Unlike the interval and count, clock times wrap through midnight and snap to 15-minute
        // steps via adjustClock.
        val (nextHour, nextMinute) = adjustClock(
            _uiState.value.wordPushStartHour,
            _uiState.value.wordPushStartMinute,
            deltaMinutes,
        )
        setWordPushStartTime(nextHour, nextMinute)
    }

    fun setWordPushStartTime(hour: Int, minute: Int) {
        // Direct setters clamp instead of wrapping, so an hour of 25 is stored as 23.
        val h = hour.coerceIn(0, 23)
        val m = minute.coerceIn(0, 59)
        prefs.edit().putInt("word_push_start_hour", h).putInt("word_push_start_minute", m).apply()
        _uiState.value = _uiState.value.copy(wordPushStartHour = h, wordPushStartMinute = m)
        syncWordPushSchedule(_uiState.value)
    }

    fun adjustWordPushEnd(deltaMinutes: Int) {
        val (nextHour, nextMinute) = adjustClock(
            _uiState.value.wordPushEndHour,
            _uiState.value.wordPushEndMinute,
            deltaMinutes,
        )
        setWordPushEndTime(nextHour, nextMinute)
    }

    fun setWordPushEndTime(hour: Int, minute: Int) {
        val h = hour.coerceIn(0, 23)
        val m = minute.coerceIn(0, 59)
        prefs.edit().putInt("word_push_end_hour", h).putInt("word_push_end_minute", m).apply()
        _uiState.value = _uiState.value.copy(wordPushEndHour = h, wordPushEndMinute = m)
        syncWordPushSchedule(_uiState.value)
    }

    fun adjustWordPushCount(delta: Int) {
        // The count stays within 1..20, so 20 plus 1 remains 20.
        val next = (_uiState.value.wordPushCount + delta).coerceIn(1, 20)
        setWordPushCount(next)
    }

    fun setWordPushCount(count: Int) {
        val clamped = count.coerceIn(1, 20)
        prefs.edit().putInt("word_push_count", clamped).apply()
        _uiState.value = _uiState.value.copy(wordPushCount = clamped)
        syncWordPushSchedule(_uiState.value)
    }

    /**
     * Builds a complete state from preferences, falling back to these defaults: push off, every
     * 120 minutes, 08:00 to 22:00, one word. Stored values are not re-clamped here.
     */
    private fun loadState(): CustomizationSettingsUiState = CustomizationSettingsUiState(
        isPro = app.storeService.checkProStatus(),
        layoutPresets = CustomizationPrefs.readLayoutPresets(prefs),
        activeLayoutPresetId = prefs.getString(
            "active_layout_preset_id", "builtin.default",
        ) ?: "builtin.default",
        gestureBindings = CustomizationPrefs.readGestureBindings(prefs),
        wordPushEnabled = prefs.getBoolean("word_push_enabled", false),
        wordPushIntervalMinutes = prefs.getInt("word_push_interval_minutes", 120),
        wordPushStartHour = prefs.getInt("word_push_start_hour", 8),
        wordPushStartMinute = prefs.getInt("word_push_start_minute", 0),
        wordPushEndHour = prefs.getInt("word_push_end_hour", 22),
        wordPushEndMinute = prefs.getInt("word_push_end_minute", 0),
        wordPushCount = prefs.getInt("word_push_count", 1),
        wordPushMode = CustomizationPrefs.readWordPushMode(prefs),
    )

    // ── apply/delete/rename layout presets ──

    fun setActiveLayoutPreset(presetId: String): Boolean {
        if (!_uiState.value.canUse(ProFeature.LAYOUT_CUSTOMIZATION)) return false
        // Unknown ids are rejected, so only an id present in the loaded presets is ever stored as
        // active.
        if (_uiState.value.layoutPresets.none { it.id == presetId }) return false
        prefs.edit().putString("active_layout_preset_id", presetId).apply()
        _uiState.value = _uiState.value.copy(activeLayoutPresetId = presetId)
        return true
    }

    fun deleteLayoutPreset(presetId: String): Boolean {
        if (!_uiState.value.canUse(ProFeature.LAYOUT_CUSTOMIZATION)) return false
        if (!CustomizationPrefs.deleteLayoutPreset(prefs, presetId)) return false
        // Rebuilds the whole state from preferences instead of patching the list, so it picks up
        // whatever CustomizationPrefs wrote. This also re-reads isPro through checkProStatus.
        _uiState.value = loadState()
        return true
    }

    fun renameLayoutPreset(presetId: String, newName: String): Boolean {
        if (!_uiState.value.canUse(ProFeature.LAYOUT_CUSTOMIZATION)) return false
        if (!CustomizationPrefs.renameLayoutPreset(prefs, presetId, newName)) return false
        _uiState.value = loadState()
        return true
    }

    /** Shifts a clock time, wrapping around midnight and snapping down to 15-minute steps. */
    private fun adjustClock(hour: Int, minute: Int, deltaMinutes: Int): Pair<Int, Int> {
        val total = (hour * 60) + minute
        // Kotlin's % keeps the sign of the dividend, so 1440 is added before a second modulo. For
        // 00:05 with a delta of -15: 5 - 15 = -10, then -10 % 1440 = -10, then -10 + 1440 = 1430,
        // then 1430 % 1440 = 1430.
        val next = (((total + deltaMinutes) % 1440) + 1440) % 1440
        // Integer division floors to a multiple of 15, so 1430 becomes 1425, which is returned as
        // 23 to 45.
        val snapped = (next / 15) * 15
        return (snapped / 60) to (snapped % 60)
    }

    private fun syncWordPushSchedule(state: CustomizationSettingsUiState) {
        // Every word-push setter goes through here, so any change made while push is off still
        // ends in a cancel, and no reminder stays scheduled.
        if (state.wordPushEnabled) {
            app.notificationService.scheduleWordPushReminder(
                state.wordPushIntervalMinutes,
                state.wordPushStartHour,
                state.wordPushStartMinute,
                state.wordPushEndHour,
                state.wordPushEndMinute,
                state.wordPushCount,
                state.wordPushMode.rawValue,
            )
        } else {
            app.notificationService.cancelWordPushReminder()
        }
    }
}
