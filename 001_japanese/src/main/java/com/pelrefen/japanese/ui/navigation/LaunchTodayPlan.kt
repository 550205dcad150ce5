/*
 * Passes the controller and a today-plan target straight to TodayPlanLauncher.navigate, adding no
 * logic.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.navigation.NavHostController

import com.pelrefen.japanese.ui.study.TodayPlanLauncher

fun launchTodayPlan(
    navController: NavHostController,
    target: TodayPlanLauncher.Target
) {
    TodayPlanLauncher.navigate(navController, target)
}
