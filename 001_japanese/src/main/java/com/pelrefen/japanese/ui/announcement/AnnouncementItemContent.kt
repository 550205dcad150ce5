/*
 * Renders one lazy-list row: casts the item at the index to an announcement, works out whether it
 * is unread from the shared read-state map, and opens its detail screen on click.
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.pelrefen.japanese.service.announcement.Announcement
import com.pelrefen.japanese.service.announcement.AnnouncementLocalState

class AnnouncementItemContent(
    private val items: List<Any?>,
    private val navController: NavController,
    private val states: State<Map<String, AnnouncementLocalState>>,
) {
    /**
     * A composable operator rather than an implementation of a composable function type: the
     * Compose compiler does not rewrite a class that implements one, so the list calls this from
     * its own item lambda.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val announcement = items[index] as Announcement
        val state = states.value[announcement.id]
        // No stored state, or a null read flag, counts as unread.
        val unread = state?.read != true
        // Remembered, so recompositions keep one handler until the controller or the announcement
        // changes.
        val detailAction = remember(navController, announcement) {
            AnnouncementDetailAction(navController, announcement)
        }

        AnnouncementRow(
            announcement = announcement,
            unread = unread,
            onClick = detailAction,
        )
    }
}
