/*
 * Prebuilt click action that, on each call, navigates to the detail route built from the captured
 * word's id.
 */
package com.pelrefen.japanese.ui.library

import androidx.navigation.NavController
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.ui.navigation.Screen

internal class NavigateToWordDetail(
    private val navController: NavController,
    private val word: Word,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.WordDetail.createRoute(word.id))
    }
}
