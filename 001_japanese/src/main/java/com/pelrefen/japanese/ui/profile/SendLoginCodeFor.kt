/*
 * Forwards a login-code send request for a channel and target to the profile view model and
 * returns its Sent outcome.
 */
package com.pelrefen.japanese.ui.profile

import com.pelrefen.japanese.service.AuthService

internal suspend fun sendLoginCodeFor(
    viewModel: ProfileViewModel,
    channel: AuthService.CodeChannel,
    target: String,
): AuthService.CodeSendOutcome.Sent? = viewModel.sendLoginCode(channel, target)
