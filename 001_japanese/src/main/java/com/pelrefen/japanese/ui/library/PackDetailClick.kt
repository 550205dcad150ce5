/*
 * Navigates to a pack's detail route, keyed by the pack id, as a no-argument function object
 * usable as a click callback.
 */
package com.pelrefen.japanese.ui.library

import androidx.navigation.NavController
import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.ui.navigation.Screen

internal class PackDetailClick(private val navController: NavController, private val pack: WordPack) :
    Function0<Unit> {
    override fun invoke() {
        navController.navigate(Screen.PackDetail.createRoute(pack.id))
    }
}
