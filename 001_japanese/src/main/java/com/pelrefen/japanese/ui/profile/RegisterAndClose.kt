/*
 * Registers an account with email, password and display name, hiding the login sheet only on
 * success; a failed result leaves it showing.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.runtime.MutableState

internal suspend fun registerAndClose(
    viewModel: ProfileViewModel,
    email: String,
    password: String,
    displayName: String,
    showLoginSheet: MutableState<Boolean>,
) {
    viewModel.register(email, password, displayName).onSuccess { showLoginSheet.value = false }
}
