/*
 * The announcement centre: a list of the inbox, newest first, each row showing the kind's icon and
 * colour, the title, the first body line, the date and an unread dot. A tap opens the detail page.
 * The list is the service's inbox flow and the read marks come from its local state map, so a row
 * turns read as soon as its detail has been opened.
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import com.pelrefen.japanese.service.announcement.Announcement
import com.pelrefen.japanese.ui.theme.AppFont

/** 公告中心：收件箱列表，点一条进详情。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnouncementCenterScreen(navController: NavController) {
    // The service is read from the app-wide container, like the banner and bell, so all three
    // share the same inbox and read state.
    val service = AppContainer.instance.announcements
    // Delegated collection means a changed inbox list recomposes the whole screen, including the
    // empty-or-list choice below.
    val inbox by service.inbox.collectAsState()
    // Passed on as State, so each row reads the newest map when it recomposes.
    val states = service.states.collectAsState()

    // The top bar holds the title and a back arrow that pops this screen off the back stack.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { AnnouncementTitle() },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { AnnouncementBackIcon() }
                },
            )
        },
    ) { padding ->
        if (inbox.isEmpty()) {
            // Shown only when the inbox list is empty; the list below is never composed with zero
            // items.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("暂时没有公告", color = secondaryText(), fontSize = 15.sp)
            }
        } else {
            // The inbox is widened to an untyped list for the item helpers, so the key lambda
            // casts each element back to Announcement.
            val items: List<Any?> = inbox
            // The row content is rebuilt only when the inbox list or controller changes. The
            // states holder is not a key, since the same State object is handed on across
            // recompositions.
            val itemContent = remember(items, navController) { AnnouncementItemContent(items, navController, states) }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by announcement id, which LazyColumn requires to be unique, so
                // each row keeps its identity when the inbox reorders.
                items(
                    count = items.size,
                    key = ItemKeyLookup({ (it as Announcement).id }, items),
                    contentType = ItemContentTypeLookup(NullContentType, items),
                ) { index -> itemContent(this, index) }
            }
        }
    }
}

/** 列表中的一行：类型图标、标题、正文首行、日期，未读时标题加粗并带红点。 */
@Composable
fun AnnouncementRow(announcement: Announcement, unread: Boolean, onClick: () -> Unit) {
    // The kind decides the icon, its colour and the fallback label used in the meta line below.
    val style = kindStyle(announcement.kind)
    // Surface's onClick makes the whole card one button. The 0.5dp outline separates cards from
    // the background.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = cardBackground(),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A 36dp circle in the kind's tint sits behind the 20dp icon, so each kind reads by
            // colour at a glance.
            Box(
                modifier = Modifier.size(36.dp).background(kindTint(style.color), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(style.icon, contentDescription = style.label, tint = style.color, modifier = Modifier.size(20.dp))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted title leaves the trailing slot to the unread dot, so a long
                    // title ellipsizes before the dot rather than covering it.
                    Text(
                        announcement.title,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The red dot and the SemiBold title weight are the two unread cues; both drop
                    // out together once the row is read.
                    if (unread) {
                        Box(Modifier.padding(start = 6.dp).size(8.dp).background(MaterialTheme.colorScheme.error, CircleShape))
                    }
                }
                // Up to two lines of the body's first line are shown here; an empty one leaves no
                // gap.
                if (announcement.bodyFirstLine.isNotEmpty()) {
                    Text(
                        announcement.bodyFirstLine,
                        color = secondaryText(),
                        fontSize = 14.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The meta line uses the tag when it is non-blank, otherwise the kind's label,
                // then the date. Empty parts are dropped before joining, so a missing date gives
                // just the label, with no dangling " · ".
                Text(
                    listOf(announcement.tag?.takeIf { it.isNotBlank() } ?: style.label, announcementDateLabel(announcement.publishedAt))
                        .filter { it.isNotEmpty() }.joinToString(" · "),
                    color = secondaryText(),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * The screen title uses the app's heading style rather than the TopAppBar default.
 */
@Composable
private fun AnnouncementTitle() {
    Text("公告", style = AppFont.heading)
}

@Composable
private fun AnnouncementBackIcon() {
    // The auto-mirrored arrow flips direction in right-to-left layouts.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
    )
}
