/*
 * Submits a code login through the profile view model and tells the caller whether it succeeded.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.service.AuthService
import com.pelrefen.japanese.ui.profile.ProfileViewModel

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
