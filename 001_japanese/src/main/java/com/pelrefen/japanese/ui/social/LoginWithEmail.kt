/*
 * Logs in with email and password, and on success hides the login sheet and refreshes the study
 * groups.
 */
package com.pelrefen.japanese.ui.social

import com.pelrefen.japanese.ui.profile.ProfileViewModel

private suspend fun loginWithEmail(
    model: ProfileViewModel,
    email: String,
    password: String,
    viewModel: StudyGroupViewModel,
    showLoginSheet: androidx.compose.runtime.MutableState<Boolean>,
) {
    val result = model.login(email, password)
    // On failure nothing changes and the sheet stays open.
    if (result.isSuccess) {
        showLoginSheet.value = false
        viewModel.loadGroups()
    }
}
