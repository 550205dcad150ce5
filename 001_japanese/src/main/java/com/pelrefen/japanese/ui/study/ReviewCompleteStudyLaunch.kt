/*
 * Builds today's plan target first, then clears the starting flag and navigates to that target.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer

internal suspend fun reviewCompleteStudyLaunch(
    app: AppContainer,
    navController: NavController,
    startingStudy: MutableState<Boolean>,
) {
    val target = TodayPlanLauncher.buildTarget(app)
    // The flag is cleared only after the suspending build returns, so it stays true while the
    // target is being built.
    startingStudy.value = false
    TodayPlanLauncher.navigate(navController, target)
}
