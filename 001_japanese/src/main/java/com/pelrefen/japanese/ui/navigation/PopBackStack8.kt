/*
 * Pops the current back stack entry and ignores whether popping succeeded.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.navigation.NavHostController

fun popBackStack8(navController: NavHostController) {
    navController.popBackStack()
}
