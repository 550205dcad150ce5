/*
 * Renders a settings subpage that lists study layout presets, where the user can switch the active
 * preset, rename or delete custom ones, and read how to create new ones. LayoutPresetsScreen
 * collects CustomizationSettingsViewModel's uiState and passes it to a header card and to one
 * LayoutPresetRow per preset. Each row reports taps back through callbacks, and those callbacks
 * call the view model. Two pieces of screen-local state sit outside the scrolling content: a
 * paywall bottom sheet, opened when a switch is refused, and a rename dialog driven by the preset
 * being renamed plus its draft text. layoutIcon picks each row's icon from the preset id.
 */
package com.pelrefen.japanese.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.FormatAlignRight
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.domain.model.StudyLayoutPreset
import com.pelrefen.japanese.ui.components.PaywallTrigger
import com.pelrefen.japanese.ui.components.ProPaywallSheet
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/** 布局自定义子页 */
@Composable
fun LayoutPresetsScreen(
    navController: NavController,
    viewModel: CustomizationSettingsViewModel = viewModel { CustomizationSettingsViewModel() }
) {
    // collectAsState recomposes the screen on each emission, so the list, the selection and the
    // counter follow every view model update.
    val uiState by viewModel.uiState.collectAsState()
    // Set only when setActiveLayoutPreset returns false, and cleared by either dismiss path of the
    // sheet.
    var showPaywall by remember { mutableStateOf(false) }
    // Non-null means the rename dialog is open for this preset. The whole preset is kept so the
    // confirm button can read its id later.
    var renameTarget by remember { mutableStateOf<StudyLayoutPreset?>(null) }
    // The text field's content is held separately, so typing does not touch the preset until the
    // user confirms.
    var renameDraft by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("布局自定义", style = AppFont.title) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.xl)
        ) {
            // The header takes the whole state because it needs both the custom preset count and
            // the feature check.
            LayoutHeaderCard(uiState)

            // 预设列表
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                // Rows keep the order of uiState.layoutPresets. A row is selected by id
                // comparison, so at most one row is highlighted when ids are unique.
                uiState.layoutPresets.forEach { preset ->
                    val selected = uiState.activeLayoutPresetId == preset.id
                    // Built-in presets get null for both onDelete and onRename, which hides their
                    // edit and delete buttons. Custom presets get lambdas that either delete at
                    // once, with no confirmation step, or open the rename dialog prefilled with
                    // the current name.
                    LayoutPresetRow(
                        preset = preset,
                        selected = selected,
                        onClick = {
                            val ok = viewModel.setActiveLayoutPreset(preset.id)
                            if (!ok) showPaywall = true
                        },
                        onDelete = if (preset.isBuiltin) null else {
                            { viewModel.deleteLayoutPreset(preset.id) }
                        },
                        onRename = if (preset.isBuiltin) null else {
                            { renameTarget = preset; renameDraft = preset.name }
                        }
                    )
                }
            }

            // 创建预设提示
            LayoutTip()

            // Adds room below the tip card so it does not sit flush against the bottom when fully
            // scrolled.
            Spacer(modifier = Modifier.height(AppSpacing.xl))
        }
    }

    // Declared after the Scaffold, so the sheet overlays the whole screen instead of living inside
    // the scrolling column.
    if (showPaywall) {
        ModalBottomSheet(
            onDismissRequest = { showPaywall = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // The sheet's own dismiss request and the paywall's onDismiss reset the same flag, so
            // either one closes it.
            ProPaywallSheet(
                trigger = PaywallTrigger.ProFeatureHint,
                onDismiss = { showPaywall = false },
            )
        }
    }

    // 改名 dialog
    if (renameTarget != null) {
        // Confirm sends the draft as typed, with no check here, and then clears renameTarget.
        // Dismiss and cancel only clear it, which leaves the preset unchanged. The let reads the
        // delegated var once, inside the click lambda.
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    renameTarget?.let { viewModel.renameLayoutPreset(it.id, renameDraft) }
                    renameTarget = null
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { renameTarget = null }) { Text("取消") }
            },
            title = { Text("重命名预设") },
            text = {
                OutlinedTextField(
                    value = renameDraft,
                    onValueChange = { renameDraft = it },
                    placeholder = { Text("预设名称") },
                    singleLine = true,
                    shape = RoundedCornerShape(AppRadius.sm)
                )
            }
        )
    }
}

/**
 * Shows the title, a custom-preset counter, a usage hint, and a Pro badge when layout
 * customization is not usable. The 3 in the counter is fixed text, not read from the state.
 */
@Composable
private fun LayoutHeaderCard(state: CustomizationSettingsUiState) {
    // A thin outline and a small shadow set this card apart from the preset rows, which have a
    // border but no shadow.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 2.dp,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(
            modifier = Modifier.padding(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
        ) {
            // The middle column is weighted, which pushes the optional badge to the trailing edge.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                Icon(
                    Icons.Filled.ViewModule,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = AppColors.primary
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("布局自定义", style = AppFont.heading.copy(fontSize = 15.sp))
                    Text("${state.customPresetsCount} / 3 个自定义预设", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The badge appears only when canUse returns false for LAYOUT_CUSTOMIZATION.
                if (!state.canUse(ProFeature.LAYOUT_CUSTOMIZATION)) ProBadge()
            }
            Text(
                "点击切换布局；在学习页长按任意按钮进入编辑模式，自由拖拽到任意位置。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 18.sp,
                style = AppFont.caption
            )
        }
    }
}

/**
 * Draws one tappable card per preset. The selected flag changes the border width and colour and
 * the icon tint, and adds a check mark.
 */
@Composable
private fun LayoutPresetRow(
    preset: StudyLayoutPreset,
    selected: Boolean,
    onClick: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onRename: (() -> Unit)? = null
) {
    // clip comes before clickable, so the ripple stays inside the same 14 dp rounded shape that
    // the Surface draws.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            width = if (selected) 1.5.dp else 0.5.dp,
            color = if (selected) AppColors.primary else MaterialTheme.colorScheme.outline
        )
    ) {
        Row(
            modifier = Modifier.padding(AppSpacing.base),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)
        ) {
            // The icon comes from layoutIcon, so the two built-in side layouts show alignment
            // glyphs and every other preset shows the grid glyph.
            Icon(
                layoutIcon(preset.id),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .width(32.dp),
                tint = if (selected) AppColors.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            // weight(1f) gives the name column the leftover width, which keeps the trailing icons
            // right-aligned.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(preset.name, style = AppFont.heading.copy(fontSize = 14.sp), color = MaterialTheme.colorScheme.onSurface)
                    // Built-in presets get a small grey pill next to the name.
                    if (preset.isBuiltin) {
                        Text(
                            "内置",
                            style = AppFont.badge.copy(color = Color.White, fontSize = 9.sp),
                            modifier = Modifier
                                .clip(RoundedCornerShape(AppRadius.full))
                                .background(AppColors.textPlaceholder)
                                .padding(horizontal = 5.dp, vertical = 1.dp)
                        )
                    }
                }
                // Counts the entries in positions; for example, a preset with five saved button
                // positions shows "5 个按钮".
                Text("${preset.positions.size} 个按钮", style = AppFont.caption, color = AppColors.textPlaceholder)
            }
            if (selected) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = AppColors.primary
                )
            }
            // Each button is drawn only when its callback is non-null. A selected custom preset
            // therefore ends with the check mark, then edit, then delete, in that order.
            if (onRename != null) {
                // The IconButton takes its own click, so tapping edit or delete does not also run
                // the row's onClick.
                IconButton(onClick = onRename, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Edit, contentDescription = "重命名", modifier = Modifier.size(16.dp), tint = AppColors.textPlaceholder)
                }
            }
            if (onDelete != null) {
                IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Delete, contentDescription = "删除", modifier = Modifier.size(16.dp), tint = AppColors.textPlaceholder)
                }
            }
        }
    }
}

/**
 * A static help card whose numbered steps live only in this list of strings.
 */
@Composable
private fun LayoutTip() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.primary.copy(alpha = 0.06f))
            .padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            Icon(Icons.Filled.Lightbulb, contentDescription = null, modifier = Modifier.size(15.dp), tint = AppColors.primary)
            Text("如何创建自定义预设？", color = AppColors.primary, style = AppFont.body.copy(fontSize = 13.sp))
        }
        // Each step becomes its own Text, spaced by the column's AppSpacing.xs arrangement.
        listOf(
            "1. 进入任意学习模式（经典 / 精简）",
            "2. 长按任意按钮，进入编辑模式",
            "3. 拖动按钮到喜欢的位置",
            "4. 点击「完成」自动保存为新预设"
        ).forEach {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption)
        }
    }
}

/**
 * A small white-on-primary pill, used only by the header when the feature is locked.
 */
@Composable
private fun ProBadge() {
    Text(
        "Pro",
        style = AppFont.badge.copy(color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold),
        modifier = Modifier
            .clip(CircleShape)
            .background(AppColors.primary)
            .padding(horizontal = 7.dp, vertical = 3.dp)
    )
}

/**
 * Maps the two built-in side ids to left and right alignment icons. Every other id, including any
 * custom preset, falls back to the grid icon.
 */
private fun layoutIcon(id: String): ImageVector = when (id) {
    "builtin.left" -> Icons.Filled.FormatAlignLeft
    "builtin.right" -> Icons.Filled.FormatAlignRight
    else -> Icons.Filled.ViewModule
}
