/*
 * Logs in with email and password; on failure nothing happens here, the sheet stays open and no
 * result is returned.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.ui.profile.ProfileViewModel

/** Inicia sesion dentro del examen; si sale bien, cierra el sheet y avisa del inicio de sesion. */
suspend fun loginForExamSheet(
    authViewModel: ProfileViewModel,
    email: String,
    password: String,
    onDismiss: () -> Unit,
    onLoggedIn: () -> Unit,
) {
    val result = authViewModel.login(email, password)
    if (result.isSuccess) {
        onDismiss()
        onLoggedIn()
    }
}
