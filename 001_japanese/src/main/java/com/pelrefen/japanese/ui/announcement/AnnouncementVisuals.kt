/*
 * Renders the shared visual block of an announcement card: a type-based style, an optional header
 * image, tag, title, body and QR plate, plus a separate row of up to two action buttons. Colours
 * come from the surface luminance, so light and dark themes share one code path. Remote images
 * load through rememberAnnouncementImage, which keeps the result in Compose state keyed by URL and
 * shows nothing until the bitmap arrives. The QR plate prefers a locally generated code and
 * fetches the remote image only when generation yields nothing.
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.chineseSerifFamily
import com.pelrefen.japanese.service.announcement.Announcement
import com.pelrefen.japanese.service.announcement.AnnouncementRules
import com.pelrefen.japanese.ui.profile.generateQr
import com.pelrefen.japanese.ui.theme.AppColors
import java.time.Instant
import java.time.ZoneId

/** 按公告类型给出标签、图标和主色；未知类型一律按"通知"处理。 */
internal fun kindStyle(kind: String): AnnouncementKindStyle = when (kind) {
    "community" -> AnnouncementKindStyle("社群", Icons.Filled.Forum, Color(0xFF16A34A))
    "update" -> AnnouncementKindStyle("更新", Icons.Filled.AutoAwesome, Color(0xFF1B8AF0))
    "event" -> AnnouncementKindStyle("活动", Icons.Filled.CardGiftcard, Color(0xFF7C3AED))
    "maintenance" -> AnnouncementKindStyle("维护", Icons.Filled.Build, Color(0xFFD97706))
    else -> AnnouncementKindStyle("通知", Icons.Filled.Campaign, Color(0xFF6B7280))
}

/** 类型主色的浅色版本，用作头图底色和标签底色；深色表面上稍浓一些。 */
@Composable
fun kindTint(color: Color): Color = color.copy(alpha = if (isDarkSurface()) 0.22f else 0.12f)

/**
 * Builds the short date label. Both the publish time and now are turned into dates in the device's
 * default zone, so "today" follows local midnight rather than UTC. A null result from parsing
 * gives an empty label.
 */
fun announcementDateLabel(
    publishedAt: String?,
    now: Long = System.currentTimeMillis(),
): String {
    val ms = AnnouncementRules.parseTime(publishedAt) ?: return ""
    val zone = ZoneId.systemDefault()
    val day = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Any other day, past or future, shows month and day without a year; a time on 5 March gives
    // "3月5日".
    return if (day == today) "今天" else "${day.monthValue}月${day.dayOfMonth}日"
}

/** 明暗由表面亮度推断。 */
@Composable
fun isDarkSurface(): Boolean = MaterialTheme.colorScheme.surface.luminance() < 0.5f

/** 卡片底色，头图底部的渐变也收到这个颜色。 */
@Composable
fun cardBackground(): Color =
    if (isDarkSurface()) Color(0xFF221F1B) else Color(0xFFFCFAF6)

/**
 * Secondary text colour for the body and the QR caption, switched by the same luminance test as
 * the card background.
 */
@Composable
fun secondaryText(): Color =
    if (isDarkSurface()) AppColors.textSecondaryDark else AppColors.textSecondary

/**
 * Returns null until the image has loaded, and stays null for a null or blank URL; setting the
 * state value triggers a recomposition with the bitmap.
 */
@Composable
fun rememberAnnouncementImage(url: String?): ImageBitmap? {
    // Keyed on url, so a new URL starts again from null instead of briefly showing the previous
    // announcement's image.
    val image = remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // The effect is also keyed on url: a change cancels any load still running for the old URL
    // before starting the new one.
    LaunchedEffect(url) {
        if (url.isNullOrBlank()) return@LaunchedEffect
        image.value = AppContainer.instance.announcements.image(url)
    }
    return image.value
}

/** 公告的公共视觉部分：头图（可选）→ 标签 → 标题 → 正文 → 二维码。按钮不在这一块里。 */
@Composable
internal fun AnnouncementBody(a: Announcement, modifier: Modifier = Modifier) {
    // Unknown kinds fall back to the neutral "通知" style, so style is never missing.
    val style = kindStyle(a.kind)
    // Same colour as cardBackground(), so the gradient at the bottom of the header blends into the
    // card.
    val bg = cardBackground()
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        val image = rememberAnnouncementImage(a.imageUrl)
        // The header area takes space whenever a URL is given, even while loading or if the load
        // yields null; the tinted background fills it. At 300dp width, aspectRatio(1.5f) gives a
        // 200dp-tall area.
        if (!a.imageUrl.isNullOrBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.5f)
                    .background(kindTint(style.color)),
            ) {
                if (image != null) {
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.matchParentSize(),
                    )
                }
                // 底部渐变到卡片底色。
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .align(Alignment.BottomCenter)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, bg))),
                )
            }
        } else {
            // Without a header image, this gap stands in for the space above the tag.
            Spacer(Modifier.height(28.dp))
        }
        // Adds 4dp only below a header image; without one the 28dp spacer above already sets the
        // gap, so this adds 0dp.
        Spacer(Modifier.height(if (a.imageUrl.isNullOrBlank()) 0.dp else 4.dp))

        // A non-blank tag overrides the kind label, but the pill keeps the kind's colour.
        Text(
            text = a.tag?.takeIf { it.isNotBlank() } ?: style.label,
            modifier = Modifier
                .background(kindTint(style.color), RoundedCornerShape(50))
                .padding(horizontal = 14.dp, vertical = 4.dp),
            color = style.color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(14.dp))

        Text(
            a.title,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 25.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = chineseSerifFamily,
            lineHeight = 33.sp,
            textAlign = TextAlign.Center,
        )

        // A blank body drops both the text and its 8dp spacer, so the title sits directly above
        // the QR section.
        if (a.body.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                a.body,
                modifier = Modifier.padding(horizontal = 24.dp),
                color = secondaryText(),
                fontSize = 15.sp,
                fontFamily = chineseSerifFamily,
                lineHeight = 23.sp,
                textAlign = TextAlign.Center,
            )
        }

        // The caption is independent of the plate: it shows even when neither a payload nor an
        // image URL is set.
        a.qr?.let { qr ->
            if (!qr.payload.isNullOrBlank() || !qr.imageUrl.isNullOrBlank()) {
                Spacer(Modifier.height(18.dp))
                QrPlate(qr.payload, qr.imageUrl)
            }
            qr.caption?.takeIf { it.isNotBlank() }?.let { caption ->
                Spacer(Modifier.height(10.dp))
                Text(
                    caption,
                    modifier = Modifier.padding(horizontal = 24.dp),
                    color = secondaryText(),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Fixed-size white plate showing either the generated code or the remote QR image, with a
 * placeholder while neither is available.
 */
@Composable
private fun QrPlate(payload: String?, imageUrl: String?) {
    // 有 payload 就在本地生成二维码；生成不出来才加载远程图。
    val generated = remember(payload) {
        // Remembered on payload, so generation runs once per payload rather than on every
        // recomposition.
        if (payload.isNullOrBlank()) null else generateQr(payload, 440)
    }
    // When generation succeeds, null is passed as the URL, so the loader returns early and no
    // network fetch happens.
    val remote = rememberAnnouncementImage(imageUrl.takeIf { generated == null })
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE7E3DC)),
    ) {
        // 148dp content plus 12dp padding on each side makes a 172dp square plate inside the
        // border.
        Box(modifier = Modifier.padding(12.dp).size(148.dp), contentAlignment = Alignment.Center) {
            // The generated bitmap wins over the remote one whenever both exist.
            val bitmap = generated ?: remote
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "二维码",
                    // 本地生成的码不做插值，以免格子边缘被糊掉；远程图用 Medium。
                    filterQuality = if (generated != null) FilterQuality.None else FilterQuality.Medium,
                    modifier = Modifier.matchParentSize(),
                )
            } else {
                // Shown while the remote image is loading, and also whenever neither source
                // produced a bitmap.
                Text("二维码加载中", color = Color(0xFF6D737D), fontSize = 12.sp)
            }
        }
    }
}

/**
 * 主、次两个按钮；label 为空的按钮不显示，两个都没有时什么也不画。
 * 主按钮用 [AppColors.primary] 填充，次按钮透明底、用主题主色描边。
 */
@Composable
internal fun AnnouncementButtons(
    a: Announcement,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Buttons with blank labels count as absent.
    val primary = a.primary?.takeIf { it.label.isNotBlank() }
    val secondary = a.secondary?.takeIf { it.label.isNotBlank() }
    // Returning before the Row means no empty row is drawn and the caller's modifier is not
    // applied.
    if (primary == null && secondary == null) return
    val accent = MaterialTheme.colorScheme.primary
    // Each present button has weight(1f): a single button fills the whole width, and two split it
    // equally around the 12dp gap.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        if (primary != null) {
            Surface(
                onClick = onPrimary,
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(14.dp),
                color = AppColors.primary,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(primary.label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        // The secondary button uses the theme primary for its border and text, whereas the primary
        // button uses the fixed AppColors.primary fill.
        if (secondary != null) {
            Surface(
                onClick = onSecondary,
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(14.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, accent),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(secondary.label, color = accent, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
