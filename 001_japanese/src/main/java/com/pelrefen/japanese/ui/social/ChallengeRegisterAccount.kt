/*
 * Registers an account with email, password and display name. A successful result hides the login
 * sheet and reloads challenges, and a failed one leaves both untouched.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.ui.profile.ProfileViewModel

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
