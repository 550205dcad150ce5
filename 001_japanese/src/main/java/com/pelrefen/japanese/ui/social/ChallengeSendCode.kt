/*
 * Forwards a login-code request for a channel and target to the profile view model and returns its
 * sent outcome.
 */
package com.pelrefen.japanese.ui.social

import com.pelrefen.japanese.service.AuthService
import com.pelrefen.japanese.ui.profile.ProfileViewModel

private suspend fun sendCode(
    model: ProfileViewModel,
    channel: AuthService.CodeChannel,
    target: String,
): AuthService.CodeSendOutcome.Sent = model.sendLoginCode(channel, target)
