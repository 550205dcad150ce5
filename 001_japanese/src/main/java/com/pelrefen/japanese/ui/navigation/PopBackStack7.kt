/*
 * Navigates back one entry by popping the back stack, ignoring the returned Boolean.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.navigation.NavHostController

fun popBackStack7(navController: NavHostController) {
    navController.popBackStack()
}
