/*
 * Pops the top destination off the back stack; the Boolean result is ignored.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.navigation.NavHostController

fun popBackStack12(navController: NavHostController) {
    navController.popBackStack()
}
