/*
 * Logs in with email and password, hiding the login sheet only on success; failure leaves it open.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.runtime.MutableState

internal suspend fun loginWithPasswordAndClose(
    viewModel: ProfileViewModel,
    email: String,
    password: String,
    showLoginSheet: MutableState<Boolean>,
) {
    viewModel.login(email, password).onSuccess { showLoginSheet.value = false }
}
