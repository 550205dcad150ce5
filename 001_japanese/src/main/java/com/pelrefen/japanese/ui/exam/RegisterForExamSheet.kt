/*
 * Registers with email, password and name, then on success closes the sheet and reports a login,
 * in the same order as the password login.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.ui.profile.ProfileViewModel

/** Registro desde dentro del examen: si sale bien, cierra el sheet y avisa del inicio de sesion. */
suspend fun registerForExamSheet(
    authViewModel: ProfileViewModel,
    email: String,
    password: String,
    name: String,
    onDismiss: () -> Unit,
    onLoggedIn: () -> Unit,
) {
    val result = authViewModel.register(email, password, name)
    if (result.isSuccess) {
        onDismiss()
        onLoggedIn()
    }
}
