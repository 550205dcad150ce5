/*
 * Wraps navigation to one announcement's detail screen in a no-argument function object, so it can
 * be handed over as a click handler.
 */
package com.pelrefen.japanese.ui.announcement

import androidx.navigation.NavController

import com.pelrefen.japanese.service.announcement.Announcement
import com.pelrefen.japanese.ui.navigation.Screen

internal class AnnouncementDetailAction(
    private val navController: NavController,
    private val announcement: Announcement,
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.AnnouncementDetail.createRoute(announcement.id))
    }
}
