/*
 * The "me" tab, drawn from ProfileViewModel: the account (sign in through LoginSheet, avatar, name,
 * sign out, delete), the learner's numbers, study targets and level, learning mode, reminder and
 * word-push switches, display toggles, the social and tool entries (Pro-gated ones open the
 * paywall), exports, restore purchases and the about links.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.LearningMode
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.platform.rememberImagePicker
import com.pelrefen.japanese.ui.components.AvatarImage
import com.pelrefen.japanese.ui.components.ProPaywallSheet
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Collects the view model's state and keeps purely local flags for the login sheet, rename dialog,
 * delete confirmation and paywall. These overlays are drawn after the Scaffold, so they sit on top
 * of the scrolling page. Most taps go straight to view model methods or to navController routes.
 * Rows gated by a ProFeature are checked against state.canUse first.
 */
@Composable
fun ProfileScreen(
    navController: NavController,
    viewModel: ProfileViewModel = viewModel { ProfileViewModel() },
) {
    // Every field below is read from this snapshot, so any state emission recomposes the whole
    // page.
    val state by viewModel.uiState.collectAsState()
    val context = LocalPlatformContext.current
    // This is kept as a MutableState object rather than a delegated var. The login helpers receive
    // the holder itself, so they can close the sheet.
    val showLoginSheet = remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // When non-null, the paywall sheet is shown. Pro-gated tool rows and the study-data export set
    // it.
    var paywallFor by remember { mutableStateOf<ProFeature?>(null) }
    // A null pick result is ignored, so cancelling the picker leaves the avatar unchanged.
    val pickAvatar = rememberImagePicker { picked -> picked?.let(viewModel::updateAvatar) }
    // These function objects forward each chosen value to the matching view model setter. The
    // chips and steppers below call them.
    val setJlptTarget: (String) -> Unit = SetJlptTargetReference(viewModel)
    val setLearningMode: (LearningMode) -> Unit = SetLearningModeReference(viewModel)
    val setReviewTarget: (Int) -> Unit = SetReviewTargetReference(viewModel)
    val setReviewBatchSize: (Int) -> Unit = SetReviewBatchSizeReference(viewModel)
    val setStudyMinutesTarget: (Int) -> Unit = SetStudyMinutesTargetReference(viewModel)

    // Keyed on isLoggedIn, this runs once on first composition and again every time the login
    // status flips.
    LaunchedEffect(state.isLoggedIn) { refreshReportBadgeIfOn(state.isLoggedIn) }

    // A null feature means the row always navigates. A non-null one is checked against
    // state.canUse when tapped. The public-profile entry builds its route with "me".
    val tools = listOf(
        ExamToolRow(Icons.Filled.Public, "我的主页", Screen.PublicProfile.createRoute("me"), null),
        ExamToolRow(Icons.Filled.Leaderboard, "排行榜", Screen.Leaderboard.route, null),
        ExamToolRow(Icons.Filled.People, "打卡广场", Screen.Plaza.route, null),
        ExamToolRow(Icons.Filled.EmojiEvents, "词汇挑战", Screen.Challenge.route, ProFeature.CHALLENGE),
        ExamToolRow(Icons.Filled.Groups, "学习小组", Screen.StudyGroup.route, ProFeature.STUDY_GROUP),
        ExamToolRow(Icons.Filled.EmojiEvents, "成就", Screen.Achievements.route, null),
        ExamToolRow(Icons.Filled.Insights, "学习分析", Screen.LearningAnalytics.route, null),
        ExamToolRow(Icons.Filled.NoteAlt, "我的笔记", Screen.NotesList.route, null),
        ExamToolRow(Icons.Filled.PictureAsPdf, "导出单词 PDF", Screen.PdfExport.route, null),
        ExamToolRow(Icons.Filled.Devices, "设备管理", Screen.DeviceManagement.route, null),
        ExamToolRow(Icons.Filled.QrCode, "关注我们", Screen.FollowUs.route, null),
    )

    Scaffold(topBar = { TopAppBar(title = { Text("我的", style = AppFont.heading) }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            Section("账号") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
                    // Tapping the avatar opens the image picker, but only while state.isLoading is
                    // false.
                    AvatarImage(
                        name = state.displayName,
                        avatarUrl = state.avatarUrl,
                        localFilePath = state.localAvatarPath,
                        localVersion = state.localAvatarVersion,
                        size = 56.dp,
                        modifier = Modifier.clickable(enabled = !state.isLoading) { pickAvatar() },
                    )
                    Column(Modifier.weight(1f)) {
                        // The Pro suffix is appended with two spaces, so "name" becomes "name
                        // Pro".
                        Text(state.displayName + if (state.isPro) "  Pro" else "", style = AppFont.title2)
                        // The user's email wins when present. Otherwise the line shows only the
                        // login status.
                        Text(state.user?.email ?: if (state.isLoggedIn) "已登录" else "未登录",
                            style = AppFont.caption, color = AppColors.textSecondary)
                    }
                    // Renaming is offered whether or not the user is logged in.
                    TextButton(onClick = { renaming = true }) { Text("改名") }
                }
                state.avatarError?.let { Text(it, style = AppFont.caption, color = AppColors.errorText) }
                if (state.isLoggedIn) {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        OutlinedButton(onClick = { viewModel.logout() }) { Text("退出登录") }
                        // The delete action is disabled while a deletion is running, and it only
                        // opens the confirmation dialog.
                        TextButton(onClick = { confirmDelete = true }, enabled = !state.isDeletingAccount) {
                            Text("注销账号", color = AppColors.errorText)
                        }
                    }
                } else {
                    Button(onClick = { showLoginSheet.value = true }) { Text("登录 / 注册") }
                }
                // While the login sheet is open, the sheet shows authError itself. It is therefore
                // shown here only when the sheet is closed, so it never appears twice.
                state.authError?.let { if (!showLoginSheet.value) Text(it, style = AppFont.caption, color = AppColors.errorText) }
            }

            Section("学习概况") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    Number("已掌握", "${state.totalMastered}")
                    Number("连续", "${state.currentStreak} 天")
                    Number("最长", "${state.maxStreak} 天")
                    // Formatting the total minutes is left to the view model.
                    Number("总时长", viewModel.formatStudyMinutes(state.totalStudyMinutes))
                }
                // This line navigates to the same achievements route as the tool row below.
                Text("成就 ${state.unlockedCount}/${state.totalAchievements}", style = AppFont.body,
                    modifier = Modifier.clickable { navController.navigate(Screen.Achievements.route) })
                // The estimate line is skipped when the view model returns a blank string.
                viewModel.getEstimatedCompletionText().takeIf { it.isNotBlank() }?.let {
                    Text(it, style = AppFont.caption, color = AppColors.textSecondary)
                }
            }

            Section("学习目标") {
                Text("目标等级", style = AppFont.body)
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    // A chip is selected by string equality with state.jlptTarget. Any other
                    // stored value leaves every chip unselected.
                    listOf("N5", "N4", "N3", "N2", "N1").forEach { lv ->
                        FilterChip(selected = state.jlptTarget == lv, onClick = { setJlptTarget(lv) }, label = { Text(lv) })
                    }
                }
                Text("学习模式", style = AppFont.body)
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    LearningMode.entries.forEach { mode ->
                        FilterChip(selected = state.learningMode == mode, onClick = { setLearningMode(mode) },
                            label = { Text(mode.displayName) })
                    }
                }
                // The steps are 5, 10, 5 and 5, with a floor of 0 and no upper bound. A review
                // target of 10 minus 10 gives 0, which the label calls unlimited, and pressing
                // minus again keeps it at 0.
                Stepper("每日新词", state.dailyTarget, 5, viewModel::setDailyTarget)
                Stepper("每日复习（0 为不限）", state.reviewTarget, 10, setReviewTarget)
                Stepper("每组复习数", state.reviewBatchSize, 5, setReviewBatchSize)
                Stepper("每日学习分钟", state.studyMinutesTarget, 5, setStudyMinutesTarget)
            }

            Section("提醒") {
                // Each switch ignores the new checked value and asks the view model to flip its
                // own flag. The switch position follows state once that flag changes.
                Toggle("每日学习提醒", state.notificationEnabled) { viewModel.toggleNotification() }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("提醒时间 ${state.reminderTime}", style = AppFont.body, modifier = Modifier.weight(1f))
                    // This only raises the view model's picker flag, which opens the time dialog
                    // drawn further down.
                    TextButton(onClick = { viewModel.showTimePicker() }) { Text("修改") }
                }
                Toggle("单词推送", state.wordPushEnabled) { viewModel.toggleWordPush() }
                // The push summary is shown only while word push is on.
                if (state.wordPushEnabled) Text(viewModel.wordPushSummary(), style = AppFont.caption, color = AppColors.textSecondary)
            }

            Section("显示") {
                Toggle("显示罗马音", state.showRomaji) { viewModel.toggleRomaji() }
                Toggle("自动播放发音", state.autoPlay) { viewModel.toggleAutoPlay() }
                Toggle("显示笔顺", state.showStroke) { viewModel.toggleStroke() }
            }

            Section("社区与工具") {
                tools.forEach { row ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            val feature = row.feature
                            // A gated feature the user cannot use opens the paywall instead of
                            // navigating. Ungated rows, and gated rows the user can use, navigate
                            // to their route.
                            if (feature != null && !state.canUse(feature)) paywallFor = feature
                            else navController.navigate(row.route)
                        }.padding(vertical = AppSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                    ) {
                        Icon(row.icon, contentDescription = null, tint = AppColors.primary)
                        Text(row.title, style = AppFont.body)
                    }
                }
            }

            Section("数据") {
                // The vocabulary PDF export is not gated, unlike the study-data export below,
                // which checks DATA_EXPORT first.
                TextButton(onClick = { viewModel.exportPdf(context) }) { Text("导出词汇表 PDF 到下载目录") }
                TextButton(onClick = { if (!state.canUse(ProFeature.DATA_EXPORT)) paywallFor = ProFeature.DATA_EXPORT else viewModel.exportStudyData(context) }) { Text("导出学习数据到下载目录") }
                // The label only reflects state.hasPurchasedPro. Tapping always asks the view
                // model to restore.
                TextButton(onClick = { viewModel.restorePurchases(context) }) {
                    Text(if (state.hasPurchasedPro) "恢复购买（已购买）" else "恢复购买")
                }
            }

            Section("设置") {
                // Each label is paired with a fixed route and navigates on tap.
                listOf(
                    "学习设置" to Screen.LearningSettings.route,
                    "布局预设" to Screen.LayoutPresets.route,
                    "手势设置" to Screen.SwipeBindings.route,
                    "单词推送设置" to Screen.WordPushSettings.route,
                ).forEach { (label, route) ->
                    Text(label, style = AppFont.body,
                        modifier = Modifier.fillMaxWidth().clickable { navController.navigate(route) }.padding(vertical = AppSpacing.sm))
                }
            }

            // These entries use the same label-to-route pattern as the settings section, and the
            // app version is shown last.
            Section("关于") {
                listOf(
                    "意见反馈" to Screen.Feedback.route,
                    "我的报告" to Screen.ReportCenter.route,
                    "建议墙" to Screen.SuggestionBoard.route,
                    "隐私政策" to Screen.PrivacyPolicy.route,
                    "用户协议" to Screen.TermsOfService.route,
                    "使用指南" to Screen.LearningGuide.route,
                    "音频功能说明" to Screen.AudioFeatureGuide.route,
                ).forEach { (label, route) ->
                    Text(label, style = AppFont.body,
                        modifier = Modifier.fillMaxWidth().clickable { navController.navigate(route) }.padding(vertical = AppSpacing.sm))
                }
                Text(state.appVersion, style = AppFont.caption, color = AppColors.textSecondary)
            }
        }
    }

    // The login, register and code-login helpers receive showLoginSheet so they can close the
    // sheet. onSendCode gets no such holder and leaves the sheet open.
    if (showLoginSheet.value) {
        LoginSheet(
            isLoading = state.isAuthLoading,
            error = state.authError,
            onDismiss = { showLoginSheet.value = false },
            onPasswordLogin = { email, password -> loginWithPasswordAndClose(viewModel, email, password, showLoginSheet) },
            onRegister = { email, password, name -> registerAndClose(viewModel, email, password, name, showLoginSheet) },
            onSendCode = { channel, target -> sendLoginCodeFor(viewModel, channel, target) },
            onCodeLogin = { channel, target, code -> submitLoginCode(viewModel, channel, target, code, showLoginSheet) },
        )
    }

    if (renaming) {
        // This remember sits inside the if, so each opening of the dialog starts from the current
        // display name. Save is disabled for a blank name, and the name is passed untrimmed.
        var name by remember { mutableStateOf(state.displayName) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            title = { Text("修改昵称") },
            text = { OutlinedTextField(name, { name = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.updateDisplayName(name)
                    renaming = false
                }, enabled = name.isNotBlank()) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("取消") } },
        )
    }

    // The dialog is closed before deleteAccount is called, so it does not stay open while the
    // deletion runs.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("注销账号") },
            text = { Text("注销后云端数据将被删除，且无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    viewModel.deleteAccount(context)
                }) { Text("注销", color = AppColors.errorText) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        )
    }

    // Unlike the other dialogs, this one is opened and closed by the view model's showTimePicker
    // flag. The hour and minute start from the saved reminder each time it opens.
    if (state.showTimePicker) {
        var hour by remember { mutableIntStateOf(state.reminderHour) }
        var minute by remember { mutableIntStateOf(state.reminderMinute) }
        AlertDialog(
            onDismissRequest = { viewModel.dismissTimePicker() },
            title = { Text("提醒时间") },
            text = {
                Column {
                    // Stepper floors at 0 before mod runs, so the values wrap only upward. An hour
                    // of 23 plus 1 gives 0 and a minute of 55 plus 5 gives 0, but 0 minus 1 hour
                    // stays 0.
                    Stepper("小时", hour, 1) { hour = it.mod(24) }
                    Stepper("分钟", minute, 5) { minute = it.mod(60) }
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.setReminderTimeFromPicker(hour, minute) }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissTimePicker() }) { Text("取消") } },
        )
    }

    // Only the non-null check matters here. The sheet does not receive which feature triggered it,
    // and dismissal resets the flag.
    if (paywallFor != null) {
        ModalBottomSheet(onDismissRequest = { paywallFor = null }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            ProPaywallSheet(onDismiss = { paywallFor = null })
        }
    }
}

/**
 * Each section is a full-width card with a title and a divider above its content.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Text(title, style = AppFont.titleMedium)
            HorizontalDivider()
            content()
        }
    }
}

/**
 * The value sits above its label, centred, for the overview row.
 */
@Composable
private fun Number(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = AppFont.title2, color = AppColors.primary)
        Text(label, style = AppFont.caption, color = AppColors.textSecondary)
    }
}

/**
 * The switch's new value is discarded, and onToggle decides the result.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = AppFont.body, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = { onToggle() })
    }
}

/** A number with minus and plus buttons that move it by [step], never below zero. */
@Composable
private fun Stepper(label: String, value: Int, step: Int, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = AppFont.body, modifier = Modifier.weight(1f))
        // Minus clamps at 0. A value of 3 with step 5 becomes 0 rather than -2.
        IconButton(onClick = { onChange((value - step).coerceAtLeast(0)) }) { Text("－") }
        Text("$value", style = AppFont.titleMedium)
        IconButton(onClick = { onChange(value + step) }) { Text("＋") }
    }
}

/**
 * Private value type pairing an icon and title with a route and optional ProFeature.
 */
private data class ExamToolRow(
    val icon: ImageVector,
    val title: String,
    val route: String,
    val feature: ProFeature?
)

/**
 * Wraps a profile view model as a function that forwards each JLPT target string to it.
 */
private class SetJlptTargetReference(
    private val viewModel: ProfileViewModel,
) : (String) -> Unit {
    /**
     * The string is forwarded unchanged, and the only caller is the N5–N1 chip row.
     */
    override fun invoke(value: String) {
        viewModel.setJlptTarget(value)
    }
}

/**
 * Wraps a profile view model as a function object that forwards each chosen learning mode to it.
 */
private class SetLearningModeReference(
    private val viewModel: ProfileViewModel,
) : (LearningMode) -> Unit {
    override fun invoke(value: LearningMode) {
        viewModel.setLearningMode(value)
    }
}

/**
 * Wraps a profile view model as a function that forwards each review batch size to it.
 */
private class SetReviewBatchSizeReference(
    private val viewModel: ProfileViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.setReviewBatchSize(value)
    }
}

/**
 * Wraps a profile view model as a function that forwards each review target number to it.
 */
private class SetReviewTargetReference(
    private val viewModel: ProfileViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.setReviewTarget(value)
    }
}

/**
 * Wraps a profile view model as a function that forwards each study-minutes target to it.
 */
private class SetStudyMinutesTargetReference(
    private val viewModel: ProfileViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.setStudyMinutesTarget(value)
    }
}
