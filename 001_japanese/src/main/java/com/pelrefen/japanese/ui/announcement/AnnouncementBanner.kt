/*
 * The slim banner for the service's banner slot (banner-style announcements, and popup-style ones
 * where popups are not allowed). Showing it counts an impression through the service; a tap opens
 * the detail page and the close icon dismisses the current revision.
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer

/** 横幅公告；没有要展示的公告时什么也不画。 */
@Composable
fun AnnouncementBanner(navController: NavController, modifier: Modifier = Modifier) {
    // The service comes from the app-wide container on every composition, so AppContainer.instance
    // must be set up before this banner is first drawn.
    val service = AppContainer.instance.announcements
    // Collecting the flow as state makes the banner recompose whenever the service emits another
    // announcement or null. A null emission removes the banner.
    val banner by service.banner.collectAsState()
    // Returning early emits no layout at all, so the caller's modifier takes no space while
    // nothing is due.
    val a = banner ?: return
    // Keying on both id and revision reports each shown revision once. Recompositions of the same
    // revision do not report again, but a new revision of the same id, or a different
    // announcement, starts the effect afresh.
    LaunchedEffect(a.id, a.revision) { service.onBannerShown(a) }
    val style = kindStyle(a.kind)
    // Remembered per controller and announcement, so the surface gets the same click object across
    // recompositions. A different announcement builds a new one.
    val openDetail = remember(navController, a) { AnnouncementDetailAction(navController, a) }
    // The whole surface opens the detail. Only the close button, which consumes its own tap, is
    // excluded.
    Surface(
        modifier = modifier.fillMaxWidth().clickable(onClick = openDetail),
        shape = RoundedCornerShape(14.dp),
        color = kindTint(style.color),
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The kind's label doubles as the icon's spoken description, so screen readers
            // announce the kind.
            Icon(style.icon, contentDescription = style.label, tint = style.color, modifier = Modifier.size(20.dp))
            // The weighted column takes the width left after the icon and close button, so a long
            // title ellipsizes instead of pushing the close button off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    a.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The second line is skipped for an empty first body line, so the banner does not
                // keep a blank gap.
                if (a.bodyFirstLine.isNotEmpty()) {
                    Text(
                        a.bodyFirstLine,
                        color = secondaryText(),
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Closing goes straight to the service with this announcement. The banner then
            // disappears once the service stops emitting it.
            IconButton(onClick = { service.onBannerClosed(a) }, modifier = Modifier.size(36.dp)) {
                CloseAnnouncementIcon()
            }
        }
    }
}

/**
 * The 18dp icon sits inside the 36dp button, tinted like the secondary text so it stays less
 * prominent than the title.
 */
@Composable
private fun CloseAnnouncementIcon() {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "关闭这条公告",
        modifier = Modifier.size(18.dp),
        tint = secondaryText(),
    )
}
