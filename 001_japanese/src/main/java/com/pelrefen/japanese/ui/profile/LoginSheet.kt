/*
 * The account sheet shared by the profile, challenge and study-group screens: password login, code
 * login (email or SMS, with a resend countdown) and registration. It holds only the text fields;
 * every action goes to the caller's suspend callbacks, which talk to ProfileViewModel and close
 * the sheet on success. isLoading and error come from ProfileUiState.isAuthLoading/authError.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.pelrefen.japanese.service.AuthService
import com.pelrefen.japanese.service.ResendCountdown
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch

/**
 * The sheet never closes itself except through onDismiss on user dismissal. Each button launches
 * its callback in the sheet's own coroutine scope. Progress and failure come back only through
 * isLoading and error, which the caller owns. Closing on success is therefore the caller's job.
 */
@Composable
fun LoginSheet(
    isLoading: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onPasswordLogin: suspend (String, String) -> Unit,
    onRegister: suspend (String, String, String) -> Unit,
    onSendCode: suspend (AuthService.CodeChannel, String) -> AuthService.CodeSendOutcome.Sent?,
    onCodeLogin: suspend (AuthService.CodeChannel, String, String) -> Boolean,
) {
    // This scope belongs to the sheet's composition. A callback still running when the caller
    // removes the sheet is cancelled with it.
    val scope = rememberCoroutineScope()
    // Tab 0 is password login and tab 1 is code login. Every other index falls into the
    // registration branch.
    var tab by remember { mutableIntStateOf(0) }
    // Email and password are shared by the password tab and the registration tab. Text typed in
    // one is therefore still there after switching to the other.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    // The target is kept apart from email, so the code tab keeps its own address or phone number.
    val target = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Switching channels clears neither the typed target nor the "sent to" line.
    var channel by remember { mutableStateOf(AuthService.CodeChannel.EMAIL) }
    // This stays null until a send succeeds. It then holds the masked target from the Sent
    // outcome.
    var sentTo by remember { mutableStateOf<String?>(null) }
    // The countdown is created once per sheet and runs in the sheet's scope. Its remaining seconds
    // are collected as state, so the send button re-enables when they reach 0.
    val resendTimer = remember { ResendCountdown(scope) }
    val remaining by resendTimer.remaining.collectAsState()
    // Leaving the composition stops the countdown.
    DisposableEffect(resendTimer) { ResendTimerDisposable(resendTimer) }

    // Opened fully, and scrollable, so the buttons stay reachable in a short window.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.lg, vertical = AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            Text("登录账号", style = AppFont.title2)
            TabRow(selectedTabIndex = tab) {
                listOf("密码登录", "验证码登录", "注册").forEachIndexed { i, label ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
                }
            }
            when (tab) {
                0 -> {
                    OutlinedTextField(email.value, { email.value = it }, label = { Text("邮箱") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(password.value, { password.value = it }, label = { Text("密码") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth())
                    // The email is trimmed but the password is sent exactly as typed. The button
                    // requires a non-blank email and a non-empty password, so a password made only
                    // of spaces is accepted here.
                    Button(
                        onClick = { scope.launch { onPasswordLogin(email.value.trim(), password.value) } },
                        enabled = !isLoading && email.value.isNotBlank() && password.value.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("登录") }
                }
                1 -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        // There is one chip per CodeChannel entry. Every channel other than EMAIL
                        // is labelled as a phone number.
                        AuthService.CodeChannel.entries.forEach { c ->
                            FilterChip(
                                selected = channel == c,
                                onClick = { channel = c },
                                label = { Text(if (c == AuthService.CodeChannel.EMAIL) "邮箱" else "手机号") },
                            )
                        }
                    }
                    OutlinedTextField(target.value, { target.value = it },
                        label = { Text(if (channel == AuthService.CodeChannel.EMAIL) "邮箱" else "手机号") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    TextButton(
                        onClick = {
                            scope.launch {
                                // A null result starts no countdown and leaves the earlier "sent
                                // to" line as it was.
                                val sent = onSendCode(channel, target.value.trim())
                                if (sent != null) {
                                    sentTo = sent.maskedTarget
                                    // While remaining is above 0, the button is disabled and shows
                                    // the seconds left. For example, an interval of 60 first reads
                                    // "60 秒后可重发".
                                    resendTimer.start(sent.resendInterval)
                                }
                            }
                        },
                        enabled = !isLoading && remaining == 0 && target.value.isNotBlank(),
                    ) { Text(if (remaining > 0) "${remaining} 秒后可重发" else "发送验证码") }
                    // The masked destination stays on screen until another send succeeds.
                    sentTo?.let { Text("验证码已发送至 $it", style = AppFont.caption, color = AppColors.textSecondary) }
                    OutlinedTextField(code.value, { code.value = it }, label = { Text("验证码") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    // The MutableState holders for target and code are handed over, not their
                    // current strings. The button needs both fields to be non-blank.
                    Button(
                        onClick = { scope.launch { submitCodeEntry(onCodeLogin, channel, target, code) } },
                        enabled = !isLoading && target.value.isNotBlank() && code.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("登录") }
                }
                else -> {
                    OutlinedTextField(email.value, { email.value = it }, label = { Text("邮箱") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(password.value, { password.value = it }, label = { Text("密码") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(displayName.value, { displayName.value = it }, label = { Text("昵称") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    // The enabled check matches the password tab. The nickname is not required
                    // here and is sent trimmed.
                    Button(
                        onClick = {
                            scope.launch { onRegister(email.value.trim(), password.value, displayName.value.trim()) }
                        },
                        enabled = !isLoading && email.value.isNotBlank() && password.value.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("注册") }
                }
            }
            // The spinner and error show under whichever tab is open. The same isLoading flag also
            // disables every action button.
            if (isLoading) CircularProgressIndicator(color = AppColors.primary)
            error?.let { Text(it, style = AppFont.caption, color = AppColors.errorText) }
        }
    }
}
