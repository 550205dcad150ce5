/*
 * Study groups: join one by invite code, create one, and browse the public list. Opening a group
 * loads its members and this week's word goal, which can be set there. Signed-out users get the
 * login sheet; toasts and goal errors are shown once and then consumed.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.profile.LoginSheet
import com.pelrefen.japanese.ui.profile.ProfileViewModel
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import com.pelrefen.japanese.service.AuthService

/**
 * The screen keeps only the typed form text and which group card is open. Loading, joining,
 * creating and goal state all come from StudyGroupViewModel. Login state comes from
 * ProfileViewModel, which also drives the login sheet.
 */
@Composable
fun StudyGroupScreen(
    navController: NavController,
    viewModel: StudyGroupViewModel = viewModel { StudyGroupViewModel() },
    profileViewModel: ProfileViewModel = viewModel { ProfileViewModel() },
) {
    // Both view models' states are collected, so a change in either one recomposes the screen.
    val uiState by viewModel.uiState.collectAsState()
    val profileState by profileViewModel.uiState.collectAsState()
    // Kept as a MutableState object rather than a delegated var, because the login helpers below
    // receive it and set it to false themselves.
    val showLoginSheet = remember { mutableStateOf(false) }
    // The form fields live only in this composition. Nothing in this screen clears them after a
    // join or create call.
    var inviteCode by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var newDescription by remember { mutableStateOf("") }
    var newIsPublic by remember { mutableStateOf(true) }
    // At most one group is expanded at a time. null means every card is closed.
    var openGroupId by remember { mutableStateOf<String?>(null) }
    // Either source reporting a login is enough to hide the sign-in prompt.
    val loggedIn = AppContainer.instance.authService.isLoggedIn || profileState.isLoggedIn

    // The effect restarts only when toastMessage changes value, and a null value does nothing.
    // After showing the text, consumeToast is called so the view model can mark it as handled.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let {
            AppToast.show(it)
            viewModel.consumeToast()
        }
    }
    // Same pattern as the toast: a goal error is shown as a toast, then handed back through
    // consumeGoalError.
    LaunchedEffect(uiState.goalError) {
        uiState.goalError?.let {
            AppToast.show(it)
            viewModel.consumeGoalError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("学习小组", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            // Only the prompt depends on login. The join and create cards below render and stay
            // enabled either way.
            if (!loggedIn) item {
                Column {
                    Text("登录后可以创建和加入学习小组", style = AppFont.body, color = AppColors.textSecondary)
                    Button(onClick = { showLoginSheet.value = true }) { Text("登录") }
                }
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        Text("用邀请码加入", style = AppFont.titleMedium)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                            OutlinedTextField(inviteCode, { inviteCode = it }, label = { Text("邀请码") },
                                singleLine = true, modifier = Modifier.weight(1f))
                            // Join needs a non-blank code and no join in progress. The code is
                            // passed to joinGroup exactly as typed, untrimmed.
                            Button(
                                onClick = { viewModel.joinGroup(inviteCode) },
                                enabled = !uiState.isJoining && inviteCode.isNotBlank(),
                            ) { Text("加入") }
                        }
                        // joinError is shown under the join card and is separate from createError
                        // and errorMessage.
                        uiState.joinError?.let { Text(it, style = AppFont.caption, color = AppColors.errorText) }
                    }
                }
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        Text("创建小组", style = AppFont.titleMedium)
                        OutlinedTextField(newName, { newName = it }, label = { Text("小组名称") },
                            singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(newDescription, { newDescription = it }, label = { Text("简介（可选）") },
                            modifier = Modifier.fillMaxWidth())
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = newIsPublic, onCheckedChange = { newIsPublic = it })
                            Text("公开小组", style = AppFont.body)
                        }
                        // The raw field values go to createGroup; an empty description is passed
                        // as an empty string. The button is disabled and its label changes while
                        // isCreating is true.
                        Button(
                            onClick = { viewModel.createGroup(newName, newDescription, newIsPublic) },
                            enabled = !uiState.isCreating && newName.isNotBlank(),
                        ) { Text(if (uiState.isCreating) "创建中..." else "创建") }
                        uiState.createError?.let { Text(it, style = AppFont.caption, color = AppColors.errorText) }
                    }
                }
            }
            when {
                // Only the first matching branch shows. Loading hides any error or empty text, and
                // the empty text appears only when there is no error either.
                uiState.isLoading -> item { CircularProgressIndicator(color = AppColors.primary) }
                uiState.errorMessage != null -> item {
                    Column {
                        // uiState is a delegated property, so Kotlin cannot smart-cast
                        // errorMessage after the null check above. The elvis operator keeps the
                        // argument a non-null String.
                        Text(uiState.errorMessage ?: "", style = AppFont.body, color = AppColors.textSecondary)
                        // The retry button calls viewModel.loadGroups with no arguments, through
                        // the bound reference.
                        TextButton(onClick = loadGroupsCallback(viewModel)) { Text("重试") }
                    }
                }
                uiState.groups.isEmpty() -> item {
                    Text("还没有小组", style = AppFont.body, color = AppColors.textSecondary)
                }
            }
            // The group cards are added after the when-block and do not depend on it. Groups
            // already in state stay listed below a spinner or an error. Keys are group ids, so ids
            // must be unique.
            items(uiState.groups, key = { it.id }) { group ->
                StudyGroupCard(
                    group = group,
                    isOpen = openGroupId == group.id,
                    state = uiState,
                    onToggle = {
                        if (openGroupId == group.id) {
                            // Tapping the open card closes it and fetches nothing.
                            openGroupId = null
                        } else {
                            // Opening a card implicitly closes any other card, since only one id
                            // is stored.
                            openGroupId = group.id
                            // Members and goal are requested on every opening, not only the first.
                            // Reopening a card therefore refreshes both.
                            viewModel.loadMembers(group.id)
                            viewModel.loadGoal(group.id)
                        }
                    },
                    onSetGoal = { target -> viewModel.setGoal(group.id, target) },
                    onOpenMember = { userId -> navController.navigate(Screen.PublicProfile.createRoute(userId)) },
                )
            }
        }
    }

    // The sheet's callbacks call the suspend helpers below, so LoginSheet must invoke them from a
    // coroutine. Loading and error display come from profileState, not from the helpers' results.
    if (showLoginSheet.value) {
        LoginSheet(
            isLoading = profileState.isAuthLoading,
            error = profileState.authError,
            onDismiss = { showLoginSheet.value = false },
            onPasswordLogin = { email, password ->
                loginWithEmail(profileViewModel, email, password, viewModel, showLoginSheet)
            },
            onRegister = { email, password, name ->
                registerAccount(profileViewModel, email, password, name, viewModel, showLoginSheet)
            },
            onSendCode = { channel, target -> sendCode(profileViewModel, channel, target) },
            onCodeLogin = { channel, target, code ->
                submitLoginCode(profileViewModel, viewModel, showLoginSheet, channel, target, code)
            },
        )
    }
}

/**
 * One group; when open it shows the invite code, this week's goal with a field to change it, and
 * the members with their weekly words.
 */
@Composable
private fun StudyGroupCard(
    group: StudyGroupUiItem,
    isOpen: Boolean,
    state: StudyGroupUiState,
    onToggle: () -> Unit,
    onSetGoal: (Int) -> Unit,
    onOpenMember: (String) -> Unit,
) {
    // Keyed on group.id, so each card keeps its own draft goal. The draft starts empty again when
    // the card's group changes or the card leaves composition.
    var goalText by remember(group.id) { mutableStateOf("") }
    // The whole card toggles open and closed, so a tap anywhere on the summary calls onToggle.
    Card(Modifier.fillMaxWidth().clickable(onClick = onToggle)) {
        Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            Text(group.name, style = AppFont.titleMedium)
            group.description?.let { Text(it, style = AppFont.body, color = AppColors.textSecondary) }
            Text(
                "${group.memberCount}/${group.maxMembers} 人 · ${if (group.isPublic) "公开" else "私密"}",
                style = AppFont.caption, color = AppColors.textSecondary,
            )
            // A closed card ends after the summary lines. Everything below is built only for the
            // open card.
            if (!isOpen) return@Column
            group.inviteCode?.let { Text("邀请码：$it", style = AppFont.body) }
            // A goal that has not loaded yet (no map entry) or that isSet reports as unset shows
            // the "no goal this week" text.
            val goal = state.goalsByGroupId[group.id]
            if (goal != null && goal.isSet) {
                Text("本周目标：${goal.currentWords}/${goal.targetWords} 词", style = AppFont.body)
                LinearProgressIndicator(progress = { goal.progress }, modifier = Modifier.fillMaxWidth())
            } else {
                Text("本周还没有目标", style = AppFont.caption, color = AppColors.textSecondary)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                // Non-digit characters are dropped as typed, so entering "12a3" leaves "123".
                OutlinedTextField(goalText, { goalText = it.filter(Char::isDigit) }, label = { Text("目标词数") },
                    singleLine = true, modifier = Modifier.weight(1f))
                // Enabled unless this card's group is the one being saved; saving another group's
                // goal does not disable it. An empty field, or one too long for an Int (e.g.
                // "99999999999"), makes toIntOrNull return null, so 0 is sent.
                Button(
                    onClick = { onSetGoal(goalText.toIntOrNull() ?: 0) },
                    enabled = state.savingGoalGroupId != group.id,
                ) { Text("设定") }
            }
            when {
                // The spinner shows only for the group whose members are loading. memberError is a
                // single shared field, not one per group, so it shows in whichever card is open.
                state.loadingMembersGroupId == group.id -> CircularProgressIndicator(color = AppColors.primary)
                state.memberError != null -> Text(state.memberError, style = AppFont.caption, color = AppColors.errorText)
                else -> state.membersByGroupId[group.id].orEmpty().forEach { member ->
                    Row(Modifier.fillMaxWidth().clickable { onOpenMember(member.userId) }.padding(vertical = AppSpacing.xs)) {
                        // The name takes the remaining width, and tapping the row opens that
                        // member's public profile by userId.
                        Text(member.displayName, style = AppFont.body, modifier = Modifier.weight(1f))
                        Text("${member.roleLabel} · ${member.weeklyWords} 词", style = AppFont.caption, color = AppColors.textSecondary)
                    }
                }
            }
        }
    }
}

/**
 * A bound reference turns the group reload into a no-argument callback.
 */
private fun loadGroupsCallback(viewModel: StudyGroupViewModel): () -> Unit = viewModel::loadGroups

/**
 * Logs in with email and password, and on success hides the login sheet and refreshes the study
 * groups.
 */
private suspend fun loginWithEmail(
    model: ProfileViewModel,
    email: String,
    password: String,
    viewModel: StudyGroupViewModel,
    showLoginSheet: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Only isSuccess is read here. Failure text reaches the sheet through profileState.authError,
    // not through this result.
    val result = model.login(email, password)
    // On failure nothing changes and the sheet stays open.
    if (result.isSuccess) {
        showLoginSheet.value = false
        // The groups are fetched again after login, so the list is reloaded with the signed-in
        // session.
        viewModel.loadGroups()
    }
}

/**
 * Registers an account with email, password and display name, then follows the same steps as email
 * login.
 */
private suspend fun registerAccount(
    model: ProfileViewModel,
    email: String,
    password: String,
    displayName: String,
    viewModel: StudyGroupViewModel,
    showLoginSheet: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Same handling as login: only success matters here, and errors surface through the profile
    // state.
    val result = model.register(email, password, displayName)
    // On failure the sheet stays open and the groups are not reloaded.
    if (result.isSuccess) {
        showLoginSheet.value = false
        viewModel.loadGroups()
    }
}

/**
 * Submits a received login code and, on success, closes the login sheet and reloads the study
 * groups.
 */
private suspend fun submitLoginCode(
    model: ProfileViewModel,
    viewModel: StudyGroupViewModel,
    showLoginSheet: androidx.compose.runtime.MutableState<Boolean>,
    channel: AuthService.CodeChannel,
    target: String,
    code: String,
): Boolean {
    // The channel and target must be the ones used with sendCode, since the code is checked
    // against them.
    val result = model.loginWithCode(channel, target, code)
    // On failure the sheet stays open, and the returned flag lets callers react without inspecting
    // the result.
    if (result.isSuccess) {
        showLoginSheet.value = false
        viewModel.loadGroups()
    }
    // The Boolean becomes the value of the onCodeLogin lambda that LoginSheet receives.
    return result.isSuccess
}

/**
 * Forwards a request to send a login code over a channel to a target through the profile view
 * model.
 */
private suspend fun sendCode(
    model: ProfileViewModel,
    channel: AuthService.CodeChannel,
    target: String,
): AuthService.CodeSendOutcome.Sent? = model.sendLoginCode(channel, target)
