/*
 * The home page's announcement bell: an icon button with a badge counting the unread
 * announcements of the inbox (AnnouncementService.unreadCount).
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.AppContainer

/** 公告铃铛；有未读时右上角显示未读数。 */
@Composable
fun AnnouncementBell(onClick: () -> Unit, tint: Color) {
    // Each change to the unread count recomposes both the badge and the icon's spoken description.
    val unread by AppContainer.instance.announcements.unreadCount.collectAsState()
    IconButton(onClick = onClick) {
        // The badge lambda draws nothing at zero, so no empty dot appears. Counts above 99 are
        // capped to keep the badge narrow: 7 shows "7", 120 shows "99+".
        BadgedBox(
            badge = {
                if (unread > 0) Badge { Text(if (unread > 99) "99+" else unread.toString()) }
            },
        ) {
            // The description keeps the exact count even when the badge shows "99+", e.g. 120
            // unread is read as "公告，120 条未读".
            Icon(
                Icons.Outlined.Notifications,
                contentDescription = if (unread > 0) "公告，$unread 条未读" else "公告",
                modifier = Modifier.size(22.dp),
                tint = tint,
            )
        }
    }
}
