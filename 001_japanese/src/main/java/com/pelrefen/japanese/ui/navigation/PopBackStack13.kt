/*
 * Removes the current destination from the navigation back stack, discarding whether anything was
 * popped.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.navigation.NavHostController

fun popBackStack13(navController: NavHostController) {
    navController.popBackStack()
}
