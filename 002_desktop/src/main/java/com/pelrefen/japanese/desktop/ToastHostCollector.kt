/*
 * Collects strings into a snackbar host, dismissing any snackbar already shown so only the newest
 * message stays visible.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Replaces any visible snackbar with the newest message.
internal class ToastHostCollector(private val host: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(msg: String) {
        host.currentSnackbarData?.dismiss()
        CoroutineScope(currentCoroutineContext()).launch { host.showSnackbar(msg) }
    }
}
