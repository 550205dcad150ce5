/*
 * The gesture-binding page over CustomizationSettingsViewModel: one row per gesture trigger,
 * grouped by category, showing the bound action. A tap opens a picker of actions; a reset in the
 * top bar restores the factory bindings. Both changes are Pro features: when the view model
 * refuses one, the paywall sheet opens instead.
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
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.GestureTrigger
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.domain.model.SwipeAction
import com.pelrefen.japanese.ui.components.PaywallTrigger
import com.pelrefen.japanese.ui.components.ProPaywallSheet
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/** 手势绑定子页 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwipeBindingsScreen(
    navController: NavController,
    viewModel: CustomizationSettingsViewModel = viewModel { CustomizationSettingsViewModel() },
) {
    // The collected uiState drives both the row subtitles and the dialog's selected radio, so a
    // binding accepted by the view model shows up only when it publishes a new state. The screen
    // keeps no copy of the bindings.
    val uiState by viewModel.uiState.collectAsState()
    // This flag is set only when a view-model call returns false, from either the top-bar reset or
    // a pick in the dialog. Both dismiss paths of the sheet clear it.
    var showPaywall by remember { mutableStateOf(false) }
    // Non-null while the action picker is open for this trigger.
    var editing by remember { mutableStateOf<GestureTrigger?>(null) }

    // In the top bar, resetGestureBindings returning true means the view model took the reset and
    // the new bindings arrive through uiState. Returning false only opens the paywall, and this
    // screen changes nothing else.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("手势绑定", style = AppFont.navTitle) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    TextButton(onClick = { if (!viewModel.resetGestureBindings()) showPaywall = true }) {
                        Text("恢复默认")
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
            // Without SWIPE_CUSTOMIZATION the caption is only informational. The rows and the
            // picker still render and accept taps, and it is the view model refusing the change
            // that leads to the paywall.
            if (!uiState.canUse(ProFeature.SWIPE_CUSTOMIZATION)) {
                Text(
                    "手势绑定是 Pro 功能，当前使用默认绑定。",
                    style = AppFont.caption,
                    color = AppColors.textPlaceholder,
                )
            }
            // Sections appear in the order of GestureTrigger.grouped, with each entry destructured
            // into its category, which titles the section, and that category's triggers.
            GestureTrigger.grouped.forEach { (category, triggers) ->
                SettingsSection(category.displayName) {
                    // Each row's subtitle is the label of the action that actionFor resolves for
                    // this trigger from the current bindings. A tap stores the trigger in editing,
                    // which opens the picker below.
                    triggers.forEach { trigger ->
                        SettingsNavRow(
                            title = trigger.label,
                            subtitle = uiState.gestureBindings.actionFor(trigger).label,
                            onClick = { editing = trigger },
                        )
                    }
                }
            }
            Spacer(Modifier.height(AppSpacing.xl))
        }
    }

    // The picker is composed outside the Scaffold and only while editing is non-null. Because
    // current comes from the same uiState as the row subtitle, the marked radio matches the row.
    editing?.let { trigger ->
        val current = uiState.gestureBindings.actionFor(trigger)
        // pick clears editing before calling the view model, so a refused change swaps the dialog
        // for the paywall sheet rather than stacking both. Picking the action already bound still
        // calls setGestureBinding.
        val pick: (SwipeAction) -> Unit = { action ->
            editing = null
            if (!viewModel.setGestureBinding(trigger, action)) showPaywall = true
        }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(trigger.label) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Every SwipeAction entry is listed in enum order. Tapping either the row or
                    // its radio commits at once through pick. The dialog's only button (labelled
                    // cancel) just closes it.
                    SwipeAction.entries.forEach { action ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { pick(action) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = action == current, onClick = { pick(action) })
                            Column(Modifier.weight(1f)) {
                                Text(action.label, style = AppFont.body)
                                Text(action.subtitle, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { editing = null }) { Text("取消") } },
        )
    }

    // The sheet skips the half-expanded state. Both its onDismissRequest and the sheet content's
    // onDismiss clear showPaywall.
    if (showPaywall) {
        ModalBottomSheet(
            onDismissRequest = { showPaywall = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // ProFeatureHint is passed for both kinds of refusal, so the sheet gets no sign of
            // whether a reset or a single binding was refused.
            ProPaywallSheet(
                trigger = PaywallTrigger.ProFeatureHint,
                onDismiss = { showPaywall = false },
            )
        }
    }
}
