/*
 * Forwards a request to send a login code over a channel to a target through the profile view
 * model.
 */
package com.pelrefen.japanese.ui.social

import com.pelrefen.japanese.service.AuthService
import com.pelrefen.japanese.ui.profile.ProfileViewModel

private suspend fun sendCode(
    model: ProfileViewModel,
    channel: AuthService.CodeChannel,
    target: String,
): AuthService.CodeSendOutcome.Sent = model.sendLoginCode(channel, target)
