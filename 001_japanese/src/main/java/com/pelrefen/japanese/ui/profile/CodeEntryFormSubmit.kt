/*
 * Submits a code login by reading the target and code states at call time and passing them, with
 * the channel, to the supplied callback.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.runtime.MutableState

import com.pelrefen.japanese.service.AuthService

internal suspend fun submitCodeEntry(
    onCodeLogin: suspend (AuthService.CodeChannel, String, String) -> Boolean,
    channel: AuthService.CodeChannel,
    target: MutableState<String>,
    code: MutableState<String>,
) {
    onCodeLogin(channel, target.value, code.value)
}
