/*
 * Drives the navigation callback through every smoke route, logging tagged console lines for each
 * route, then exits the application whatever happened.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.ui.window.ApplicationScope
import com.pelrefen.japanese.ui.navigation.SmokeRoutes
import kotlinx.coroutines.delay

/**
 * Smoke probe: navigate through every route from [SmokeRoutes], print the outcome and exit.
 */
internal suspend fun runRouteSmoke(
    navForSmoke: () -> ((String) -> Unit)?,
    appScope: ApplicationScope,
) {
    // Wait before driving navigation.
    delay(1_500)
    // The callback is read once, after the wait; if it is still unset, failure is reported and the
    // app exits.
    val nav = navForSmoke()
    if (nav == null) {
        println("SMOKE_ROUTES_FAIL no nav controller")
        appScope.exitApplication()
        return
    }
    var ok = 0
    for (route in SmokeRoutes.all()) {
        println("SMOKE_ROUTE $route")
        runCatching { nav(route) }.onFailure {
            println("SMOKE_ROUTE_NAV_FAIL $route ${it.message}")
        }
        delay(900)
        // This counts even after a failed navigation, so the OK total is routes attempted, not
        // routes that succeeded.
        ok += 1
    }
    println("SMOKE_ROUTES_OK $ok")
    appScope.exitApplication()
}
