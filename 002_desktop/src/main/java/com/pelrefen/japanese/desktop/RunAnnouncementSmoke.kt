/*
 * Steps the navigation callback through three announcement screens, holds each one for a
 * configurable dwell while logging tagged lines, then exits the application.
 */
package com.pelrefen.japanese.desktop

import androidx.compose.ui.window.ApplicationScope
import com.pelrefen.japanese.ui.navigation.Screen
import kotlinx.coroutines.delay

/**
 * Drive the Compose navigator through the announcement pages, dwelling on each one.
 * Dwell defaults to 12s; override with `-Dpelrefen.smokeDwellMs=<ms>`.
 */
internal suspend fun runAnnouncementSmoke(
    navForSmoke: () -> ((String) -> Unit)?,
    appScope: ApplicationScope,
) {
    delay(1_500)
    val nav = navForSmoke()
    if (nav == null) {
        println("SMOKE_ANNOUNCEMENT_FAIL no nav controller")
        appScope.exitApplication()
        return
    }
    // A missing property falls back to 12000 ms; a non-numeric value makes toLong throw
    // NumberFormatException here, before any page is visited.
    val dwell = (System.getProperty("pelrefen.smokeDwellMs") ?: "12000").toLong()
    val pages = listOf(
        "home" to Screen.Home.route,
        "center" to Screen.Announcements.route,
        "detail" to Screen.AnnouncementDetail.createRoute("fixture-community"),
    )
    for ((name, route) in pages) {
        runCatching { nav(route) }.onFailure { println("SMOKE_ANNOUNCEMENT_NAV_FAIL $name ${it.message}") }
        // This prints even when navigation failed, so each page name is logged once, in order.
        println("SMOKE_ANNOUNCEMENT_PAGE $name")
        delay(dwell)
    }
    println("SMOKE_ANNOUNCEMENT_OK")
    appScope.exitApplication()
}
