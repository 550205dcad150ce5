/*
 * Sends toast text to UI collectors through a shared flow.
 */
package com.pelrefen.japanese.platform

import kotlinx.coroutines.flow.MutableSharedFlow

object AppToast {
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 16)

    fun show(message: String) {
        // tryEmit fails only when collectors lag and all 16 extra buffer slots are full; the
        // message then goes to stderr.
        if (!messages.tryEmit(message)) System.err.println("Toast: $message")
    }
}
