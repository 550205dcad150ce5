/*
 * Registers an account with email, password and display name, then follows the same steps as email
 * login.
 */
package com.pelrefen.japanese.ui.social

import com.pelrefen.japanese.ui.profile.ProfileViewModel

private suspend fun registerAccount(
    model: ProfileViewModel,
    email: String,
    password: String,
    displayName: String,
    viewModel: StudyGroupViewModel,
    showLoginSheet: androidx.compose.runtime.MutableState<Boolean>,
) {
    val result = model.register(email, password, displayName)
    // On failure the sheet stays open and the groups are not reloaded.
    if (result.isSuccess) {
        showLoginSheet.value = false
        viewModel.loadGroups()
    }
}
