/*
 * Cleanup returned from a Compose DisposableEffect, detaching a lifecycle observer from its owner.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OnDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Runs when the effect's keys change or it leaves composition, so the observer never outlives
     * it.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
