/*
 * Shows announcement popups one at a time. AnnouncementPopupHost waits until the caller reports
 * idle, the lifecycle is resumed and nothing is showing. After a settling delay it asks the
 * service for the next popup, stores that popup's id and reports it shown. AnnouncementPopup draws
 * the card. Every way of closing it goes through a local close function, which may report to the
 * service and then clears the host's id through onClosed. Only the id is kept, in saveable state,
 * so an open popup survives recreation and is looked up again from the inbox or the service.
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.announcement.Announcement
import com.pelrefen.japanese.service.announcement.AnnouncementService
import kotlinx.coroutines.delay

/** How long the host must stay ready before the next popup is shown. */
private const val POPUP_IDLE_DELAY_MS = 1_500L

/**
 * Host that presents the next eligible popup announcement once [idle] is set,
 * the lifecycle is resumed and no popup is showing. The current announcement is
 * looked up by id in the inbox, falling back to the service.
 */
@Composable
fun AnnouncementPopupHost(idle: Boolean, navController: NavController) {
    val service = AppContainer.instance.announcements
    // When the service disallows popups the host composes nothing, so no wait starts and no card
    // is drawn.
    if (!service.popupsAllowed) return

    // Holds only the id, not the announcement, so rememberSaveable can store it; the object is
    // resolved again on every composition.
    var showingId by rememberSaveable { mutableStateOf<String?>(null) }
    val inbox by service.inbox.collectAsState()
    // The inbox copy is preferred, so a newer revision in the inbox is what gets drawn;
    // service.find is consulted only for ids absent from the inbox.
    val showing = showingId?.let { id -> inbox.firstOrNull { it.id == id } ?: service.find(id) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val lifeState by lifecycle.currentStateFlow.collectAsState()
    // All three conditions must hold. While a popup is open, showing is non-null, so a second
    // popup is never scheduled on top of it.
    val ready = idle && showing == null && lifeState.isAtLeast(Lifecycle.State.RESUMED)

    // Waits until the host has stayed ready for POPUP_IDLE_DELAY_MS; any change of
    // readiness or of the inbox contents restarts the wait.
    val inboxVersion = inbox.joinToString(",") { "${it.id}#${it.revision}" }
    LaunchedEffect(ready, inboxVersion) {
        if (!ready) return@LaunchedEffect
        delay(POPUP_IDLE_DELAY_MS)
        // If nextPopup returns null nothing is shown, and the wait only runs again when readiness
        // or the inbox key changes. Setting showingId makes ready false on the next recomposition,
        // which restarts this effect and returns early.
        service.nextPopup()?.let { next ->
            showingId = next.id
            service.onPopupShown(next)
        }
    }

    if (showing != null) {
        // onClosed clears showingId, which can make the host ready again; the full delay must then
        // pass before the next popup appears.
        AnnouncementPopup(showing, navController, onClosed = { showingId = null })
    }
}

/** Centered popup card: announcement body → action buttons → footer with the
 *  optional 不再提醒 toggle and the "改日再说" close button. Dismisses by outside
 *  tap, back, the close button, or an action that asks to close. */
@Composable
fun AnnouncementPopup(a: Announcement, navController: NavController?, onClosed: () -> Unit) {
    val service = AppContainer.instance.announcements
    val scope = rememberCoroutineScope()
    // Keyed by a.id, so a different announcement starts with the box unchecked.
    var neverRemind by rememberSaveable(a.id) { mutableStateOf(false) }

    fun close(reportClose: Boolean) {
        // The service is told about the close on dismissal paths, and on action-driven closes only
        // when 不再提醒 is checked. For example, a primary action that closes with the box ticked
        // still sends neverRemind = true.
        if (reportClose || neverRemind) service.onPopupClosed(a, neverRemind = neverRemind)
        onClosed()
    }

    // onDismissRequest covers both a tap outside the card and the back button.
    Dialog(
        onDismissRequest = { close(reportClose = true) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 32.dp)
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .heightIn(max = 720.dp),
            shape = RoundedCornerShape(24.dp),
            color = cardBackground(),
            shadowElevation = 12.dp,
        ) {
            // Scrolling is needed because the card height is capped at 720dp, and a long body
            // would otherwise be cut off.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                AnnouncementBody(a)

                Spacer(Modifier.height(20.dp))
                AnnouncementButtons(
                    a,
                    onPrimary = {
                        a.primary?.let {
                            service.onPrimary(a)
                            // Only an AfterAction.CLOSE result closes the card; any other result
                            // leaves it open. The action was already reported through onPrimary,
                            // so close reports again only if the box is checked.
                            if (runAnnouncementAction(a, it, navController, scope) == AfterAction.CLOSE) close(reportClose = false)
                        }
                    },
                    onSecondary = {
                        a.secondary?.let {
                            service.onSecondary(a)
                            // Same handling as the primary button, reported through onSecondary
                            // instead.
                            if (runAnnouncementAction(a, it, navController, scope) == AfterAction.CLOSE) close(reportClose = false)
                        }
                    },
                    modifier = Modifier.padding(horizontal = 22.dp),
                )

                // Hairline divider then the close row: optional 不再提醒 on the left,
                // 改日再说 close on the right.
                Spacer(Modifier.height(18.dp))
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 22.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (a.showNeverRemind) {
                        NeverRemindToggle(neverRemind) { neverRemind = it }
                    } else {
                        // With a single child, SpaceBetween would place the close text at the
                        // start. This spacer fills the left slot so 改日再说 stays on the right.
                        Spacer(Modifier.width(1.dp))
                    }
                    // Tapping this is treated like an outside tap or back: it always reports the
                    // close.
                    Text(
                        "改日再说",
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(role = Role.Button) { close(reportClose = true) }
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                        color = secondaryText(),
                        fontSize = 15.sp,
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/**
 * A stateless checkbox row: the caller owns the value, and a tap on any part of the row passes the
 * flipped value to onChange.
 */
@Composable
private fun NeverRemindToggle(checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Checkbox) { onChange(!checked) }
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (checked) {
            // No content description is given, because the 不再提醒 label in the same row already
            // names the control.
            Icon(Icons.Filled.CheckCircle, contentDescription = null,
                modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        } else {
            // The unchecked state is an outlined circle of the same 20dp size as the icon, so
            // toggling does not shift the label.
            Box(
                Modifier
                    .size(20.dp)
                    .border(1.5.dp, secondaryText(), CircleShape),
            )
        }
        Spacer(Modifier.width(8.dp))
        Text("不再提醒", color = secondaryText(), fontSize = 15.sp)
    }
}
