/*
 * Compose disposal handle that detaches the listen player view model when its effect leaves
 * composition.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.runtime.DisposableEffectResult

class ListenPlayerDisposeResult(
    private val vm: ListenPlayerViewModel
) : DisposableEffectResult {
    override fun dispose() {
        vm.detach()
    }
}
