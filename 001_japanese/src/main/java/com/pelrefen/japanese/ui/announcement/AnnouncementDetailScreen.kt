/*
 * One announcement in full: the shared card body (header image, tag, title, body, QR), its date and
 * its action buttons. Opening the page marks the announcement read through the service, which also
 * reports the first open. An action that asks to close leaves the page, unless the action itself
 * already navigated elsewhere (a deep link).
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.announcement.AnnouncementButton
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppFont

/** 公告详情。进入即记已读。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnouncementDetailScreen(navController: NavController, id: String) {
    // Like the list, the detail reads the shared service from the app container.
    val service = AppContainer.instance.announcements
    // Collecting the inbox lets the page pick up the announcement once the inbox contains it, even
    // if the page opened first.
    val inbox by service.inbox.collectAsState()
    // The inbox copy is preferred, as in the popup host; find covers items filtered out of it.
    val a = inbox.firstOrNull { it.id == id } ?: service.find(id)
    // The scope belongs to this composition, so coroutines that actions start on it are cancelled
    // when the page leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on the id, which is null while nothing is found. The effect runs once per
    // announcement, and again if a missing one later appears, when the key changes from null to
    // its id.
    LaunchedEffect(a?.id) {
        a?.let { service.onOpenDetail(it) }
    }

    // The back arrow in the top bar only pops the stack and reports nothing to the service.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("公告详情", style = AppFont.heading) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        if (a == null) {
            // Reached when neither the inbox nor find knows the id; the page stays with only this
            // message.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("这条公告已经下线了", color = secondaryText(), fontSize = 15.sp)
            }
            // Leaving the content lambda here means everything below runs with a known non-null
            // announcement.
            return@Scaffold
        }
        // Leaves the page after a closing action, unless that action moved to another route.
        fun runAction(button: AnnouncementButton) {
            // The action's result tells whether the page should close afterwards.
            val after = runAnnouncementAction(a, button, navController, scope)
            // Popping only while the detail route is still on top keeps a deep-link action from
            // having its new page popped instead of this one.
            if (after == AfterAction.CLOSE &&
                navController.currentBackStackEntry?.destination?.route == Screen.AnnouncementDetail.route
            ) {
                navController.popBackStack()
            }
        }
        // Top-centre alignment with a 560dp width cap keeps the content in a readable column on
        // wide screens, while the column itself scrolls.
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The same card body is shared with other announcement surfaces, so changes there
                // also show here.
                AnnouncementBody(a)
                // An empty date label skips both the spacer and the date text.
                val date = announcementDateLabel(a.publishedAt)
                if (date.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(date, color = secondaryText(), fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(20.dp))
                // Each button handler first checks that its button exists, so a missing primary or
                // secondary does nothing.
                AnnouncementButtons(
                    a,
                    onPrimary = {
                        a.primary?.let {
                            // The press is reported before the action runs, so it is recorded even
                            // if the action then navigates away.
                            service.onPrimary(a)
                            runAction(it)
                        }
                    },
                    onSecondary = {
                        a.secondary?.let {
                            // Same order as the primary button: report first, then run the action
                            // and maybe close.
                            service.onSecondary(a)
                            runAction(it)
                        }
                    },
                    modifier = Modifier.padding(horizontal = 22.dp),
                )
            }
        }
    }
}
