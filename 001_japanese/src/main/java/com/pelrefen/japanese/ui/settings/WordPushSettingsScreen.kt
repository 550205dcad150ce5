/*
 * The word-push page over CustomizationSettingsViewModel: a master switch, the push mode, the
 * interval, the daily window (start and end picked in a time dialog) and how many words each push
 * carries. Every setter persists the value and reschedules or cancels the reminder through the
 * notification service, so the page itself keeps only which time dialog is open.
 */
package com.pelrefen.japanese.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.WordPushMode
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/** Interval choices in minutes. */
private val intervalOptions = listOf(30, 60, 90, 120, 180, 240, 360)

/** Words per push. */
private val countOptions = listOf(1, 2, 3, 5, 10)

/** 单词推送子页 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WordPushSettingsScreen(
    navController: NavController,
    viewModel: CustomizationSettingsViewModel = viewModel { CustomizationSettingsViewModel() },
) {
    // Every row reads the published uiState, and a setter's effect appears only once the view
    // model emits a new state. The page's own state is limited to which time dialog is open.
    val state by viewModel.uiState.collectAsState()
    // Which end of the daily window the time dialog edits; null while no dialog is open.
    var timeTarget by remember { mutableStateOf<WordPushTimeTarget?>(null) }
    // The three adapters are remembered with viewModel as the key. The same function objects
    // therefore survive recomposition and are rebuilt only if a different view model instance is
    // passed in. Each one forwards its argument unchanged to the matching setter.
    val setEnabled = remember(viewModel) { WordPushEnabledFunction(viewModel) }
    val setInterval = remember(viewModel) { WordPushIntervalFunction(viewModel) }
    val setCount = remember(viewModel) { WordPushCountFunction(viewModel) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("单词推送", style = AppFont.navTitle) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
        ) {
            SettingsSection("推送") {
                // When push is on, the subtitle is the summary that formatWordPushSummary builds
                // from interval, window and count. When it is off, a fixed description is shown. A
                // toggle sends the negation of the published flag.
                SettingsSwitchRow(
                    title = "定时推送单词",
                    subtitle = if (state.wordPushEnabled) {
                        CustomizationPrefs.formatWordPushSummary(
                            state.wordPushIntervalMinutes,
                            state.wordPushStartHour,
                            state.wordPushStartMinute,
                            state.wordPushEndHour,
                            state.wordPushEndMinute,
                            state.wordPushCount,
                        )
                    } else {
                        "在设定的时段内按间隔推送单词通知"
                    },
                    checked = state.wordPushEnabled,
                    onToggle = { setEnabled(!state.wordPushEnabled) },
                )
            }

            SettingsSection("推送内容") {
                // One row per WordPushMode entry. Row clicks and radio clicks both call
                // setWordPushMode, and only the mode stored in state is marked as selected.
                WordPushMode.entries.forEach { mode ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { viewModel.setWordPushMode(mode) }
                            .padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = state.wordPushMode == mode, onClick = { viewModel.setWordPushMode(mode) })
                        Column(Modifier.weight(1f)) {
                            Text(mode.displayName, style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
                            Text(mode.subtitle, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }

            SettingsSection("时间") {
                // The stored interval is added to the fixed list, then deduplicated and sorted, so
                // a stored value outside the list still appears as the selected chip. For example,
                // a stored 45 gives 30, 45, 60 and so on. The label shows whole hours only for
                // multiples of 60: 90 reads as "90 分钟" and 120 as "2 小时".
                ChipOptions(
                    title = "推送间隔",
                    options = (intervalOptions + state.wordPushIntervalMinutes).distinct().sorted(),
                    selected = state.wordPushIntervalMinutes,
                    label = { if (it % 60 == 0) "${it / 60} 小时" else "$it 分钟" },
                    onSelect = setInterval,
                )
                // Both time rows format through CustomizationPrefs.formatTime and open the dialog
                // by setting timeTarget to the matching end of the window.
                SettingsNavRow(
                    title = "开始时间",
                    subtitle = CustomizationPrefs.formatTime(state.wordPushStartHour, state.wordPushStartMinute),
                    onClick = { timeTarget = WordPushTimeTarget.START },
                )
                SettingsNavRow(
                    title = "结束时间",
                    subtitle = CustomizationPrefs.formatTime(state.wordPushEndHour, state.wordPushEndMinute),
                    onClick = { timeTarget = WordPushTimeTarget.END },
                )
            }

            SettingsSection("数量") {
                // Counts use the same merge. A stored 4 yields 1, 2, 3, 4, 5, 10 with 4 selected.
                ChipOptions(
                    title = "每次推送的单词数",
                    options = (countOptions + state.wordPushCount).distinct().sorted(),
                    selected = state.wordPushCount,
                    label = { "$it 个" },
                    onSelect = setCount,
                )
            }
            Spacer(Modifier.height(AppSpacing.xl))
        }
    }

    // The dialog is composed only while timeTarget is set. The start flag chooses both which
    // stored time seeds the picker and which setter the confirm button calls.
    timeTarget?.let { target ->
        val start = target == WordPushTimeTarget.START
        // Keyed on the target, so switching from start to end starts from the other stored time.
        val pickerState = key(target) {
            // The picker works in 24-hour form. Its initial hour and minute are read only when the
            // state is created for this key, so uiState changes while the dialog is open do not
            // move the picker.
            rememberTimePickerState(
                initialHour = if (start) state.wordPushStartHour else state.wordPushEndHour,
                initialMinute = if (start) state.wordPushStartMinute else state.wordPushEndMinute,
                is24Hour = true,
            )
        }
        // Dismissing the dialog or pressing cancel discards the picked time. Only the confirm
        // button writes to the view model, and it closes the dialog afterwards.
        AlertDialog(
            onDismissRequest = { timeTarget = null },
            title = { Text(if (start) "开始时间" else "结束时间") },
            text = { TimePicker(state = pickerState) },
            confirmButton = {
                TextButton(onClick = {
                    if (start) {
                        // The picker's hour and minute go straight to the view model. This screen
                        // applies no ordering between the start and end times.
                        viewModel.setWordPushStartTime(pickerState.hour, pickerState.minute)
                    } else {
                        // The end time goes through the same path, using its own setter.
                        viewModel.setWordPushEndTime(pickerState.hour, pickerState.minute)
                    }
                    timeTarget = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { timeTarget = null }) { Text("取消") } },
        )
    }
}

/**
 * Turns CustomizationSettingsViewModel.setWordPushEnabled into a (Boolean) -> Unit that forwards
 * each toggle value unchanged.
 */
private class WordPushEnabledFunction(
    private val receiver: CustomizationSettingsViewModel
) : (Boolean) -> Unit {
    /**
     * Called by the switch row's onToggle with the negated current flag.
     */
    override fun invoke(enabled: Boolean) {
        receiver.setWordPushEnabled(enabled)
    }
}

/**
 * Adapts CustomizationSettingsViewModel.setWordPushInterval into an (Int) -> Unit that forwards
 * each interval unchanged.
 */
private class WordPushIntervalFunction(
    private val receiver: CustomizationSettingsViewModel
) : (Int) -> Unit {
    /**
     * Receives the selected chip's value in minutes, which may be the stored value merged into the
     * option list.
     */
    override fun invoke(interval: Int) {
        receiver.setWordPushInterval(interval)
    }
}

/**
 * Exposes CustomizationSettingsViewModel.setWordPushCount as an (Int) -> Unit that forwards each
 * count unchanged.
 */
private class WordPushCountFunction(
    private val receiver: CustomizationSettingsViewModel
) : (Int) -> Unit {
    /**
     * Receives the selected chip's word count, which may likewise be a merged stored value.
     */
    override fun invoke(count: Int) {
        receiver.setWordPushCount(count)
    }
}

/**
 * Two-value enum distinguishing the START and END word-push time targets.
 */
private enum class WordPushTimeTarget {
    /**
     * START seeds the picker from the start hour and minute, and confirming calls
     * setWordPushStartTime.
     */
    START,
    /**
     * END seeds the picker from the end hour and minute, and confirming calls setWordPushEndTime.
     */
    END
}
