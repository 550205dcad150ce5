/*
 * A private click handler that navigates to the detail route for one WordList.
 */
package com.pelrefen.japanese.ui.library

import androidx.navigation.NavController

import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.ui.navigation.Screen

/** Opens the detail screen of the clicked word list. */
internal class WordListClickAction(
    private val navController: NavController,
    private val list: WordList
) : () -> Unit {

    override fun invoke() {
        // Only the list's id goes into the route.
        navController.navigate(Screen.WordListDetail.createRoute(list.id))
    }
}
