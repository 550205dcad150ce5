/*
 * Goes back by popping the top back stack entry; the result is discarded.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.navigation.NavHostController

fun popBackStack9(navController: NavHostController) {
    navController.popBackStack()
}
