/*
 * Logs in with a one-time code through the view model and returns whether it succeeded; the login
 * sheet is closed only when it succeeded.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.runtime.MutableState

import com.pelrefen.japanese.service.AuthService

internal suspend fun submitLoginCode(
    viewModel: ProfileViewModel,
    channel: AuthService.CodeChannel,
    target: String,
    code: String,
    showLoginSheet: MutableState<Boolean>,
): Boolean =
    viewModel.loginWithCode(channel, target, code).isSuccess.also { success ->
        if (success) showLoginSheet.value = false
    }
