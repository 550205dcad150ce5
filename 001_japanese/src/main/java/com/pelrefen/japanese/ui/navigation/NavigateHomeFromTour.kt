/*
 * Moves from the app tour to a step's route, trimming the stack back to Home.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.navigation.NavHostController

import com.pelrefen.japanese.service.AppTourStep

fun navigateHomeFromTour(navController: NavHostController, step: AppTourStep) {
    navController.navigate(step.route) {
        // Without inclusive, Home stays on the stack; single-top avoids stacking a duplicate step
        // screen.
        popUpTo(Screen.Home.route)
        launchSingleTop = true
    }
}
