/*
 * Logs in with a code sent over the given channel, and closes the sheet and reports the login only
 * on success.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.service.AuthService
import com.pelrefen.japanese.ui.profile.ProfileViewModel

/** Inicia sesión con el código; si sale bien, cierra el sheet y avisa del inicio de sesión. */
suspend fun loginWithCodeForExamSheet(
    authViewModel: ProfileViewModel,
    channel: AuthService.CodeChannel,
    target: String,
    code: String,
    onDismiss: () -> Unit,
    onLoggedIn: () -> Unit,
): Boolean {
    val r = authViewModel.loginWithCode(channel, target, code)
    // The success flag itself is returned, and the sheet is dismissed before onLoggedIn runs.
    return r.isSuccess.also { if (it) {
        onDismiss(); onLoggedIn()
    } }
}
