package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.service.AuthService
import com.pelrefen.japanese.ui.profile.ProfileViewModel

/**
 * Pide un codigo de inicio de sesion desde dentro del sheet, por el canal indicado.
 */
suspend fun sendExamLoginCode(
    authViewModel: ProfileViewModel,
    channel: AuthService.CodeChannel,
    target: String,
): AuthService.CodeSendOutcome.Sent? = authViewModel.sendLoginCode(channel, target)
