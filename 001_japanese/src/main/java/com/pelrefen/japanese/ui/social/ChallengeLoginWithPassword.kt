/*
 * Logs in with email and password through the profile view model. Only a successful result closes
 * the login sheet and reloads challenges, and a failure changes nothing here.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.ui.profile.ProfileViewModel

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
