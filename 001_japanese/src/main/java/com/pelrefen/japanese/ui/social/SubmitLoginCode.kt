/*
 * Submits a received login code and, on success, closes the login sheet and reloads the study
 * groups.
 */
package com.pelrefen.japanese.ui.social

import com.pelrefen.japanese.service.AuthService
import com.pelrefen.japanese.ui.profile.ProfileViewModel

private suspend fun submitLoginCode(
    model: ProfileViewModel,
    viewModel: StudyGroupViewModel,
    showLoginSheet: androidx.compose.runtime.MutableState<Boolean>,
    channel: AuthService.CodeChannel,
    target: String,
    code: String,
): Boolean {
    val result = model.loginWithCode(channel, target, code)
    // On failure the sheet stays open, and the returned flag lets callers react without inspecting
    // the result.
    if (result.isSuccess) {
        showLoginSheet.value = false
        viewModel.loadGroups()
    }
    return result.isSuccess
}
