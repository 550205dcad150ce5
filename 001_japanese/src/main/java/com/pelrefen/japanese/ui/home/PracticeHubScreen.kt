/*
 * Renders the practice hub: a scrolling list of titled cards, each holding tappable feature rows,
 * with a Pro paywall sheet on top. PracticeHubScreen reads the JLPT target and learning mode from
 * the "settings" preferences, watches the Pro flag and app surfaces, and asks HomeFeatureCatalog
 * for the practice sections. On widths of 860dp or more, splitColumns deals the sections into two
 * columns; narrower screens stack them in one. PracticeSectionCard draws one section, and
 * PracticeRow draws each feature. A row's action may navigate, record usage or raise the paywall
 * through callbacks bound to this screen's state.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.listen.AppSurfaceRepository
import com.pelrefen.japanese.domain.model.LearningMode
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.service.FeatureUsageStore
import com.pelrefen.japanese.ui.components.PaywallTrigger
import com.pelrefen.japanese.ui.components.ProPaywallSheet
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PracticeHubScreen(navController: NavController, grammarAvailable: Boolean) {
    val app = AppContainer.instance
    val platform = LocalPlatformContext.current
    val prefs = platform.prefs("settings")
    // Kept across recompositions and rebuilt only when the preferences object changes, so the
    // sections and the record callback share one usage store.
    val usage = remember(prefs) { FeatureUsageStore(prefs) }
    val isPro by app.storeService.isPro.collectAsState()
    val surfaces by AppSurfaceRepository.surfaces.collectAsState()
    var showPaywall by remember { mutableStateOf(false) }
    // "N5" is both the lookup default and the fallback when the read returns null, so level is
    // never null.
    val level = prefs.getString("jlpt_target", "N5") ?: "N5"
    val mode = LearningMode.fromRawValue(prefs.getString("learning_mode", "brain"))
    // The catalog is rebuilt whenever any key changes, such as a purchase flipping isPro or a new
    // target level. The preference values are read on every recomposition, which is why they are
    // passed in as keys.
    val sections = remember(level, mode, isPro, grammarAvailable, surfaces) {
        HomeFeatureCatalog(
            level = level,
            mode = mode,
            isPro = isPro,
            grammarAvailable = grammarAvailable,
            go = { route ->
                if (route == Screen.Library.route) navigateTab(navController, route)
                else navController.navigate(route) { popUpTo(Screen.PracticeHub.route) { inclusive = true } }
            },
            onPaywall = { showPaywall = true },
            record = usage::record,
        ).practiceSections(usage)
    }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Above this width the content box widens from 640dp to 1040dp and switches to two
            // columns.
            val twoColumns = maxWidth >= 860.dp
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .widthIn(max = if (twoColumns) 1040.dp else 640.dp)
                        .fillMaxWidth()
                        .padding(horizontal = AppSpacing.base)
                        .padding(top = AppSpacing.sm, bottom = AppSpacing.xxl),
                ) {
                    if (twoColumns) {
                        // The split is computed on every recomposition in this layout; it is not
                        // stored.
                        val (left, right) = splitColumns(sections)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(AppSpacing.lg),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Equal weights give both columns the same width no matter how many
                            // cards each holds.
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.lg)) {
                                left.forEach { PracticeSectionCard(it) }
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.lg)) {
                                right.forEach { PracticeSectionCard(it) }
                            }
                        }
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.lg)) {
                            sections.forEach { PracticeSectionCard(it) }
                        }
                    }
                }
            }
        }
    }
    // The sheet opens fully, skipping the half-expanded state. Both a swipe or scrim dismissal and
    // the sheet's own onDismiss clear the flag.
    if (showPaywall) {
        ModalBottomSheet(onDismissRequest = { showPaywall = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            ProPaywallSheet(trigger = PaywallTrigger.ProFeatureHint, onDismiss = { showPaywall = false })
        }
    }
}

// Balances sections between two columns by row count (items plus one for the header).
fun splitColumns(sections: List<PracticeSection>): Pair<List<PracticeSection>, List<PracticeSection>> {
    // Sections are dealt greedily in order. A tie goes left, so the first section always lands
    // left. Example with item counts 3, 1, 2: A goes left (4 rows); B goes right because 4 > 0 (2
    // rows); C also goes right because 4 > 2 (5 rows). The result is left [A] and right [B, C].
    // Original order is kept within each column.
    val left = mutableListOf<PracticeSection>()
    val right = mutableListOf<PracticeSection>()
    var leftRows = 0
    var rightRows = 0
    sections.forEach { section ->
        if (leftRows <= rightRows) {
            left += section
            leftRows += section.items.size + 1
        } else {
            right += section
            rightRows += section.items.size + 1
        }
    }
    return left to right
}

/**
 * Draws the section title as a small caption above a rounded card. The card is clipped, filled and
 * bordered with the same 16dp shape, so the background and the hairline outline share corners.
 */
@Composable
private fun PracticeSectionCard(section: PracticeSection) {
    val c = homePalette()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(section.title, style = AppFont.caption.copy(fontSize = 13.sp, fontWeight = FontWeight.Normal), color = c.secondary, modifier = Modifier.padding(horizontal = 4.dp))
        val shape = RoundedCornerShape(16.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(c.card)
                .border(0.5.dp, c.border, shape),
            verticalArrangement = Arrangement.Top,
        ) {
            section.items.forEachIndexed { index, item ->
                PracticeRow(item)
                // A divider goes only between rows, never after the last one. A section with no
                // items draws an empty card and no dividers.
                if (index < section.items.lastIndex) {
                    // The divider is inset on the leading side and runs to the trailing edge.
                    Box(Modifier.padding(start = 52.dp).fillMaxWidth().height(0.5.dp).background(c.border))
                }
            }
        }
    }
}

/**
 * One tappable feature row. The whole row, padding included, calls item.action with button
 * semantics. Both icons pass null descriptions, so the label text carries the meaning.
 */
@Composable
private fun PracticeRow(item: HomeFeature) {
    val c = homePalette()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = item.action)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed-width icon slot keeps every label starting at the same x, whatever the icon's
        // shape.
        Box(modifier = Modifier.width(28.dp), contentAlignment = Alignment.Center) {
            Icon(item.icon, null, tint = item.color, modifier = Modifier.size(19.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is capped at one line. The PRO badge sits right after it and appears
                // only for Pro-only features, whether or not the user already has Pro.
                Text(item.label, style = AppFont.body.copy(fontSize = 15.sp), color = c.text, maxLines = 1)
                if (item.isProOnly) {
                    Spacer(Modifier.width(6.dp))
                    Text("PRO", style = AppFont.badge.copy(fontSize = 9.sp), color = Color.White, modifier = Modifier.background(c.primary, RoundedCornerShape(50)).padding(horizontal = 5.dp, vertical = 1.dp))
                }
            }
            // The subtitle line is left out when null. When present, it is truncated with an
            // ellipsis rather than wrapping, which keeps row heights uniform.
            item.subtitle?.let {
                Text(it, style = AppFont.caption.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal), color = c.placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        // The trailing chevron sits after a fixed gap. The weighted text column absorbs the spare
        // width, so the chevron stays at the right edge.
        Icon(Icons.Filled.ChevronRight, null, tint = c.placeholder, modifier = Modifier.size(16.dp))
    }
}
