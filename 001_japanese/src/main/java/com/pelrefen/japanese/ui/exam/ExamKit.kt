/*
 * The shared widget kit of the question-bank screens (and of ui/ai and ui/grammar): cards, the
 * gradient hero, section titles, action and entry rows, the load-state view with its login sheet,
 * placeholders, buttons, a toast, and the question widgets (option row, stem, passage, images,
 * quota and band tags).
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankBand
import com.pelrefen.japanese.data.exam.QbankPassage
import com.pelrefen.japanese.data.exam.QbankQuota
import com.pelrefen.japanese.data.exam.StemMark
import com.pelrefen.japanese.platform.loadRemoteImageBitmap
import com.pelrefen.japanese.ui.profile.LoginSheet
import com.pelrefen.japanese.ui.profile.ProfileViewModel
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/** Background of the hero cards and highlighted tiles. */
val examGradient: Brush
    get() = Brush.linearGradient(listOf(AppColors.gradientStart, AppColors.gradientMid, AppColors.gradientEnd))

/** Top bar of [ExamScaffold]: back arrow, title and the screen's actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun examScaffoldBar(actions: @Composable RowScope.() -> Unit, title: String, onBack: () -> Unit) {
    // The bar uses the page background colour instead of the default container colour, so it
    // blends into the screen. The back icon's spoken description is "返回".
    TopAppBar(
        title = { Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/** White rounded card with padded column content. */
@Composable
fun ExamCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clipping before the background rounds the fill, and padding after it keeps the padded area
    // filled. Children are spaced by AppSpacing.sm.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.md))
            .background(MaterialTheme.colorScheme.surface)
            .padding(AppSpacing.cardPadding),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        content = content,
    )
}

/** Card for rows: horizontal padding only, the rows bring their own vertical padding. */
@Composable
fun ExamRowsCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Unlike ExamCard there is no spacing between children, so rows and ExamCardDivider lines sit
    // directly against each other.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.md))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = AppSpacing.cardPadding, vertical = AppSpacing.xs),
        content = content,
    )
}

/** Gradient card with centred white content. */
@Composable
fun ExamHeroCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The hero uses the larger lg radius and padding, and the gradient getter builds a new Brush
    // on each read.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.lg))
            .background(examGradient)
            .padding(AppSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        content = content,
    )
}

/**
 * A section heading with an optional smaller caption underneath.
 */
@Composable
fun ExamSectionTitle(title: String, sub: String? = null) {
    // The xs inset lines the title up slightly inside the card edges below it.
    Column(Modifier.padding(horizontal = AppSpacing.xs), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
        // A null or empty subtitle is skipped, so no empty caption line takes space.
        if (!sub.isNullOrEmpty()) {
            Text(sub, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Three value/label pairs side by side, in white for the hero cards. */
@Composable
fun ExamStatTriple(items: List<Pair<String, String>>) {
    // Each pair is weighted equally, so columns share the width evenly for any count; with three
    // items each gets a third.
    Row(Modifier.fillMaxWidth().padding(top = AppSpacing.sm)) {
        items.forEach { (value, label) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The value sits above its label, which uses 80% white so the number stands out.
                Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
            }
        }
    }
}

/** Tappable row: tinted icon, title, optional subtitle and a chevron. */
@Composable
fun ExamActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    tint: Color = AppColors.primary,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the ripple and touch area include the vertical padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(22.dp))
        // The weighted text column pushes the chevron to the trailing edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
            // The subtitle line is dropped when null or empty, so the row then shows only the
            // title.
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Both icons carry no description; the title text is what screen readers announce.
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = AppColors.textPlaceholder)
    }
}

/** Row of a history list: icon, title, subtitle; long press for the row's menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ExamSubjectRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // With a null onLongClick, a long press does nothing extra; the tap still works.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(vertical = AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        Icon(icon, null, tint = iconTint, modifier = Modifier.size(20.dp))
        Column(Modifier.weight(1f)) {
            // Title and subtitle are limited to one line with the default clip overflow, so long
            // text is cut off without an ellipsis.
            Text(title, style = AppFont.body, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
            if (subtitle.isNotEmpty()) {
                Text(subtitle, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = AppColors.textPlaceholder)
    }
}

/** Divider between rows of a rows card, indented by [inset] on both sides. */
@Composable
fun ExamCardDivider(inset: Dp = 0.dp) {
    // The inset pads both ends of the line; the default zero spans the full card width.
    HorizontalDivider(Modifier.padding(horizontal = inset), color = AppColors.border)
}

/** Square shortcut cell of the entry row. */
@Composable
fun RowScope.ExamEntryCell(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // As a RowScope extension it can use weight(1f), so the cells of one row share the width
    // equally.
    Column(
        Modifier
            .weight(1f)
            .clip(RoundedCornerShape(AppRadius.md))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(vertical = AppSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, tint = color, modifier = Modifier.size(22.dp))
        // Labels are a small fixed 12sp so short names fit the narrow cells.
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface)
    }
}

@Composable
fun ExamPrimaryButton(title: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Only the container colour is set, so the disabled look comes from Button's default disabled
    // colours.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(AppRadius.md),
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
    ) { Text(title, fontSize = 16.sp) }
}

@Composable
fun ExamSecondaryButton(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // It matches the primary button's height, width and shape, so the two stack evenly. It has no
    // enabled flag and always takes taps.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(AppRadius.md),
    ) { Text(title, fontSize = 16.sp, color = AppColors.primary) }
}

/** Centred icon, title, optional subtitle and optional action button. */
@Composable
fun ExamPlaceholder(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Full width with xl padding, so the content centres horizontally in whatever container holds
    // it.
    Column(
        Modifier.fillMaxWidth().padding(AppSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        // A large 48dp icon in the placeholder colour marks the state.
        Icon(icon, null, tint = AppColors.textPlaceholder, modifier = Modifier.size(48.dp))
        Text(title, style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
        if (!subtitle.isNullOrEmpty()) {
            Text(subtitle, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        // The button shows only when both the label and the callback are given; either one alone
        // shows nothing.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(AppSpacing.sm))
            OutlinedButton(onClick = onAction) { Text(actionLabel, color = AppColors.primary) }
        }
    }
}

/**
 * Every non-ready load state: a spinner while loading, a login prompt (with the login sheet) when
 * the exam needs an account or a fresh login, the closed notice, and messages with a retry.
 */
@Composable
fun ExamStateView(
    state: ExamLoadState,
    loginPrompt: String = "登录后才能使用",
    intro: String? = null,
    closedTitle: String = "暂未开放",
    onRetry: () -> Unit,
) {
    // The login sheet's open flag lives here; remember keeps it across recompositions but not
    // across configuration changes.
    var showLogin by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Ready draws nothing here; every other state fills the centred box.
        when (state) {
            ExamLoadState.Loading -> CircularProgressIndicator(color = AppColors.primary)
            ExamLoadState.Ready -> Unit
            // Both login states open the same sheet. The stale one replaces the title with a fixed
            // re-login text and ignores loginPrompt.
            ExamLoadState.NeedsLogin, ExamLoadState.StaleLogin -> ExamPlaceholder(
                icon = Icons.Filled.Person,
                title = if (state == ExamLoadState.StaleLogin) "登录已过期，请重新登录" else loginPrompt,
                subtitle = intro,
                actionLabel = "登录",
                onAction = { showLogin = true },
            )
            // The closed state offers no action, only the lock icon and closedTitle.
            ExamLoadState.Off -> ExamPlaceholder(Icons.Filled.Lock, closedTitle)
            is ExamLoadState.Empty -> ExamPlaceholder(Icons.Filled.Inbox, state.message, actionLabel = "刷新", onAction = onRetry)
            is ExamLoadState.Quota -> ExamPlaceholder(Icons.Filled.Lock, state.message, actionLabel = "重试", onAction = onRetry)
            is ExamLoadState.Failed -> ExamPlaceholder(Icons.Filled.CloudOff, "加载失败", state.message, "重试", onRetry)
        }
    }
    // The sheet sits outside the box and returns early while closed. A successful login calls
    // onRetry so the screen reloads.
    ExamLoginSheet(open = showLogin, onDismiss = { showLogin = false }, onLoggedIn = onRetry)
}

/** Short message at the bottom; dismissed after a moment. */
@Composable
fun ExamToast(message: String?, onDismiss: () -> Unit) {
    // A null message means no toast and no timer.
    if (message == null) return
    // Keyed on the message: a new text restarts the 2-second timer. Leaving composition cancels
    // the delay, so onDismiss is then not called.
    LaunchedEffect(message) {
        kotlinx.coroutines.delay(2000)
        onDismiss()
    }
    // The full-size box places the snackbar at the bottom with lg padding around it.
    Box(Modifier.fillMaxSize().padding(AppSpacing.lg), contentAlignment = Alignment.BottomCenter) {
        Snackbar { Text(message) }
    }
}

/**
 * Login from inside the exam: the profile's LoginSheet over [ProfileViewModel], through the exam
 * helpers. The sheet closes and [onLoggedIn] runs once a login succeeds.
 */
@Composable
fun ExamLoginSheet(open: Boolean, onDismiss: () -> Unit, onLoggedIn: () -> Unit) {
    // Returning while closed means the ProfileViewModel is looked up only while the sheet is open.
    if (!open) return
    // The initializer runs only when the current ViewModelStoreOwner has no ProfileViewModel yet;
    // later openings reuse it.
    val authViewModel: ProfileViewModel = viewModel { ProfileViewModel() }
    // The sheet's loading flag and error both come from the profile state.
    val profile by authViewModel.uiState.collectAsState()
    // Every login path gets onDismiss and onLoggedIn, except sending a code, which passes only the
    // view model, channel and target.
    LoginSheet(
        isLoading = profile.isAuthLoading,
        error = profile.authError,
        onDismiss = onDismiss,
        onPasswordLogin = { email, password -> loginForExamSheet(authViewModel, email, password, onDismiss, onLoggedIn) },
        onRegister = { email, password, name -> registerForExamSheet(authViewModel, email, password, name, onDismiss, onLoggedIn) },
        onSendCode = { channel, target -> sendExamLoginCode(authViewModel, channel, target) },
        onCodeLogin = { channel, target, code -> loginWithCodeForExamSheet(authViewModel, channel, target, code, onDismiss, onLoggedIn) },
    )
}

// ─── question widgets ─────────────────────────────────────────────────────

/** One numbered option; its colours follow [mark], and it takes taps only while [enabled]. */
@Composable
fun QbankOptionRow(
    number: Int,
    text: String,
    mark: OptionMark,
    enabled: Boolean,
    label: String? = null,
    onClick: () -> Unit,
) {
    // The mark picks background, text and border colours together; NONE uses the theme surface and
    // border, and the other marks use the rate and primary palettes.
    val (bg, fg, bd) = when (mark) {
        OptionMark.NONE -> Triple(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.onSurface, AppColors.border)
        OptionMark.CHOSEN -> Triple(AppColors.primaryLight, AppColors.primaryText, AppColors.primary)
        OptionMark.CORRECT -> Triple(AppColors.rateGoodBg, AppColors.rateGood, AppColors.rateGoodBd)
        OptionMark.WRONG -> Triple(AppColors.rateAgainBg, AppColors.rateAgain, AppColors.rateAgainBd)
    }
    // The border follows the same rounded shape as the clip. Disabling taps leaves the colours
    // untouched, so a marked option keeps its look.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.md))
            .background(bg)
            .border(1.dp, bd, RoundedCornerShape(AppRadius.md))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // A label replaces the number when given: label "A" shows "A", and null shows e.g. "1".
        Text(label ?: number.toString(), color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The weighted option text wraps within the space left after the label.
        Text(text, color = fg, fontSize = 15.sp, modifier = Modifier.weight(1f))
    }
}

/** Question stem; the part inside 【】 is underlined. */
@Composable
fun StemText(stem: String, sizeSp: Int) {
    // Segments flagged underlined are also SemiBold; the others are appended plainly, in order.
    val text = buildAnnotatedString {
        StemMark.segments(stem).forEach { seg ->
            if (seg.underlined) withStyle(SpanStyle(textDecoration = TextDecoration.Underline, fontWeight = FontWeight.SemiBold)) { append(seg.text) }
            else append(seg.text)
        }
    }
    // Line height scales with size: sizeSp 16 gives 25.6sp.
    Text(text, color = MaterialTheme.colorScheme.onSurface, fontSize = sizeSp.sp, lineHeight = (sizeSp * 1.6f).sp)
}

/** Shared reading passage, collapsible, with an optional Chinese translation. */
@Composable
fun QbankPassageCard(
    passage: QbankPassage,
    open: Boolean,
    onToggle: () -> Unit,
    cnOpen: Boolean,
    onToggleCn: () -> Unit,
) {
    // The inset background sets the passage apart from the question cards around it.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(AppRadius.md)).background(AppColors.bgInset).padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        // The whole header row toggles, not just the "展开/收起" text.
        Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
            // A null or empty instruction falls back to "阅读材料".
            Text(passage.instruction?.ifEmpty { null } ?: "阅读材料", style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
            Text(if (open) "收起" else "展开", color = AppColors.primary, fontSize = 12.sp)
        }
        // The body, images and translation are composed only while the passage is open.
        if (open) {
            // A null body draws no text.
            passage.body?.let { Text(it, fontSize = 15.sp, lineHeight = 24.sp, color = MaterialTheme.colorScheme.onSurface) }
            // Null images become an empty list, for which the strip draws nothing.
            QbankImageStrip(passage.images.orEmpty())
            // The translation toggle appears only for a non-empty translation; the translation
            // itself needs both the passage and cnOpen to be open.
            if (!passage.bodyCn.isNullOrEmpty()) {
                TextButton(onClick = onToggleCn, contentPadding = PaddingValues(0.dp)) {
                    Text(if (cnOpen) "收起译文" else "看译文", color = AppColors.primary, fontSize = 12.sp)
                }
                if (cnOpen) Text(passage.bodyCn, fontSize = 13.sp, lineHeight = 20.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The question's images side by side; nothing for an empty list. */
@Composable
fun QbankImageStrip(urls: List<String>) {
    // An empty list returns before the scrolling row is created.
    if (urls.isEmpty()) return
    // The row scrolls horizontally, so any number of images fits the width.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        urls.forEach { url ->
            val image = remember(url) { mutableStateOf<ImageBitmap?>(null) }
            // Each box shows a spinner until its URL's loader stores a bitmap; a changed URL
            // starts a fresh load.
            LaunchedEffect(url) { image.value = loadRemoteImageBitmap(url) }
            // Fixed 160dp squares with Fit scaling keep each image's aspect ratio inside the box.
            Box(Modifier.size(160.dp).clip(RoundedCornerShape(AppRadius.sm)).background(AppColors.bgInset), contentAlignment = Alignment.Center) {
                image.value?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                    ?: CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
    }
}

/** Pill with the difficulty band's label. */
@Composable
fun QbankBandTag(band: String) {
    // Bands map to colours: S/A use the "again" palette, B "hard", C/D "good", and anything else
    // neutral.
    val (fg, bg) = when (band) {
        "S", "A" -> AppColors.rateAgain to AppColors.rateAgainBg
        "B" -> AppColors.rateHard to AppColors.rateHardBg
        "C", "D" -> AppColors.rateGood to AppColors.rateGoodBg
        else -> AppColors.textSecondary to AppColors.bgInset
    }
    // The displayed text comes from QbankBand.label, not the raw band letter.
    Text(
        QbankBand.label(band), color = fg, fontSize = 12.sp,
        modifier = Modifier.background(bg, RoundedCornerShape(AppRadius.full)).padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** Today's question quota: unlimited, or remaining of limit with a bar. */
@Composable
fun QbankQuotaCard(quota: QbankQuota) {
    ExamCard {
        // Only an explicit true counts as unlimited; a null flag shows the limited view.
        if (quota.unlimited == true) {
            Text("会员 · 不限题量", style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
        } else {
            // A missing limit or remaining value is treated as 0 for both the text and the bar.
            val limit = quota.limit ?: 0
            val remaining = quota.remaining ?: 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("今日额度", style = AppFont.body, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                Text("还剩 $remaining / $limit 题", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The bar fills to remaining over limit, clamped to 0..1: 7 of 20 gives 0.35, and 25
            // of 20 gives 1. A zero limit gives 0 instead of dividing by zero.
            LinearProgressIndicator(
                progress = { if (limit > 0) (remaining.toFloat() / limit).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape),
                color = AppColors.primary,
                trackColor = AppColors.bgInset,
            )
        }
    }
}
