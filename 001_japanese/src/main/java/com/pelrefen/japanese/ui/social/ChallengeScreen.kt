/*
 * The challenge list: the user's challenges from ChallengeViewModel, a form to start a new one
 * (level and word count), and the login sheet when no one is signed in. A challenge the user has
 * not played yet opens ChallengePlay; a pending one the user started can hand out its invite link
 * (pelrefen://challenge/<id>, which AppDeepLink turns into ChallengeAccept).
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.service.AuthService
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.profile.LoginSheet
import com.pelrefen.japanese.ui.profile.ProfileViewModel
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
fun ChallengeScreen(
    navController: NavController,
    viewModel: ChallengeViewModel = viewModel { ChallengeViewModel() },
    profileViewModel: ProfileViewModel = viewModel { ProfileViewModel() },
) {
    val uiState by viewModel.uiState.collectAsState()
    val profileState by profileViewModel.uiState.collectAsState()
    val showLoginSheet = remember { mutableStateOf(false) }
    var level by remember { mutableStateOf("N5") }
    var wordCount by remember { mutableIntStateOf(20) }
    val clipboard = LocalClipboardManager.current
    val loggedIn = AppContainer.instance.authService.isLoggedIn || profileState.isLoggedIn

    // The view model outlives this composition, so coming back from a round reloads the list to
    // show the new score; the first entry is left to the view model's own load.
    var returned by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) { if (returned) viewModel.loadChallenges() else returned = true }

    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let {
            AppToast.show(it)
            viewModel.consumeToast()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("词汇挑战", style = AppFont.heading) },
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
            contentPadding = androidx.compose.foundation.layout.PaddingValues(AppSpacing.base),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        Text("发起新挑战", style = AppFont.titleMedium)
                        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                            listOf("N5", "N4", "N3", "N2", "N1").forEach { lv ->
                                FilterChip(selected = level == lv, onClick = { level = lv }, label = { Text(lv) })
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                            listOf(10, 20, 30).forEach { n ->
                                FilterChip(selected = wordCount == n, onClick = { wordCount = n }, label = { Text("$n 词") })
                            }
                        }
                        Button(
                            onClick = {
                                if (loggedIn) viewModel.createChallenge(level, wordCount) else showLoginSheet.value = true
                            },
                            enabled = !uiState.isCreating,
                        ) { Text(if (uiState.isCreating) "创建中..." else "发起挑战") }
                        uiState.createError?.let { Text(it, style = AppFont.caption, color = AppColors.errorText) }
                    }
                }
            }
            when {
                uiState.isLoading && uiState.challenges.isEmpty() -> item {
                    CircularProgressIndicator(color = AppColors.primary)
                }
                uiState.errorMessage != null -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        Text(uiState.errorMessage ?: "", style = AppFont.body, color = AppColors.textSecondary)
                        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                            if (!loggedIn) Button(onClick = { showLoginSheet.value = true }) { Text("登录") }
                            TextButton(onClick = viewModel::loadChallenges) { Text("重试") }
                        }
                    }
                }
                uiState.challenges.isEmpty() -> item {
                    Text("还没有挑战，发起一个吧", style = AppFont.body, color = AppColors.textSecondary)
                }
            }
            items(uiState.challenges, key = { it.id }) { challenge ->
                ChallengeRow(
                    challenge = challenge,
                    onPlay = { navController.navigate(Screen.ChallengePlay.createRoute(challenge.id)) },
                    onCopyLink = {
                        clipboard.setText(AnnotatedString("pelrefen://challenge/${challenge.id}"))
                        AppToast.show("邀请链接已复制")
                    },
                )
            }
        }
    }

    if (showLoginSheet.value) {
        LoginSheet(
            isLoading = profileState.isAuthLoading,
            error = profileState.authError,
            onDismiss = { showLoginSheet.value = false },
            onPasswordLogin = { email, password ->
                loginWithPassword(profileViewModel, viewModel, showLoginSheet, email, password)
            },
            onRegister = { email, password, name ->
                registerAccount(profileViewModel, viewModel, showLoginSheet, email, password, name)
            },
            onSendCode = { channel, target -> sendCode(profileViewModel, channel, target) },
            onCodeLogin = { channel, target, code ->
                loginWithCode(profileViewModel, viewModel, showLoginSheet, channel, target, code)
            },
        )
    }
}

/**
 * One challenge: level, word count, status, both sides and their scores. Play is offered while the
 * user's own score is missing and the challenge is still open.
 */
@Composable
private fun ChallengeRow(challenge: ChallengeUiItem, onPlay: () -> Unit, onCopyLink: () -> Unit) {
    val open = challenge.status == ChallengeStatus.PENDING || challenge.status == ChallengeStatus.ACCEPTED
    val canPlay = open && challenge.myScore == null
    Card(Modifier.fillMaxWidth().clickable(enabled = canPlay, onClick = onPlay)) {
        Column(Modifier.padding(AppSpacing.base), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${challenge.level} · ${challenge.wordCount} 词", style = AppFont.titleMedium, modifier = Modifier.weight(1f))
                Text(challenge.status.label, style = AppFont.caption, color = challenge.status.color)
            }
            Text(
                "${challenge.challengerName}：${challenge.challengerScore ?: "-"}  vs  " +
                    "${challenge.challengeeName ?: "等待对手"}：${challenge.challengeeScore ?: "-"}",
                style = AppFont.body,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                if (canPlay) TextButton(onClick = onPlay) { Text("开始挑战") }
                if (challenge.isChallenger && challenge.status == ChallengeStatus.PENDING) {
                    TextButton(onClick = onCopyLink) { Text("复制邀请链接") }
                }
            }
        }
    }
}

/**
 * Logs in with email and password through the profile view model. Only a successful result closes
 * the login sheet and reloads challenges, and a failure changes nothing here.
 */
private suspend fun loginWithPassword(
    model: ProfileViewModel,
    viewModel: ChallengeViewModel,
    showLoginSheet: MutableState<Boolean>,
    email: String,
    password: String,
) {
    model.login(email, password)
        .onSuccess {
            showLoginSheet.value = false
            viewModel.loadChallenges()
        }
}

/**
 * Submits a code login through the profile view model and tells the caller whether it succeeded.
 */
private suspend fun loginWithCode(
    model: ProfileViewModel,
    viewModel: ChallengeViewModel,
    showLoginSheet: MutableState<Boolean>,
    channel: AuthService.CodeChannel,
    target: String,
    code: String,
): Boolean {
    val success = model.loginWithCode(channel, target, code).isSuccess
    // On failure the sheet stays open, challenges are not reloaded and false is returned.
    if (success) {
        showLoginSheet.value = false
        viewModel.loadChallenges()
    }
    return success
}

/**
 * Registers an account with email, password and display name. A successful result hides the login
 * sheet and reloads challenges, and a failed one leaves both untouched.
 */
private suspend fun registerAccount(
    model: ProfileViewModel,
    viewModel: ChallengeViewModel,
    showLoginSheet: MutableState<Boolean>,
    email: String,
    password: String,
    displayName: String,
) {
    model.register(email, password, displayName)
        .onSuccess {
            showLoginSheet.value = false
            viewModel.loadChallenges()
        }
}

/**
 * Forwards a login-code request for a channel and target to the profile view model and returns its
 * sent outcome.
 */
private suspend fun sendCode(
    model: ProfileViewModel,
    channel: AuthService.CodeChannel,
    target: String,
): AuthService.CodeSendOutcome.Sent? = model.sendLoginCode(channel, target)
