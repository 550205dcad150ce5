/*
 * Builds the home screen's top pieces as stateless composables: a search bar with a built-in OCR
 * button, check-in and announcement icons, a one-line summary of study counts, a toolbar of quick
 * entries with numeric badges, and a card that opens practice. Each part reads colours from
 * homePalette() and shows values from HomeUiState or its parameters. User actions are passed back
 * through the callbacks given by the caller, so no part keeps state of its own. The only
 * remembered values are interaction sources, which let a press scale an element when the default
 * ripple is turned off.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.ImageSearch
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Verified as OutlinedVerified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.domain.model.LearningMode
import com.pelrefen.japanese.platform.isDesktop
import com.pelrefen.japanese.ui.announcement.AnnouncementBell
import com.pelrefen.japanese.ui.components.pressScale
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont

// ── 顶部功能行：搜索框（内嵌 OCR 小按钮）+ 签到 icon ──────

@Composable
fun HomeSearchRow(
    isCheckedIn: Boolean,
    onSearch: () -> Unit,
    onOcr: () -> Unit,
    onCheckin: () -> Unit,
    modifier: Modifier = Modifier,
    onAnnouncements: (() -> Unit)? = null,
) {
    // The palette is read again in each composable rather than passed in, so every part picks up
    // the current theme by itself.
    val c = homePalette()
    // The outer row puts the search capsule, check-in icon and optional bell side by side. The
    // capsule takes weight 1f, so the icons keep their natural width and the capsule fills the
    // rest.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 搜索胶囊（单行，OCR 小按钮内嵌右侧）
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(50))
                .background(c.card)
                .border(1.dp, c.border, RoundedCornerShape(50))
                .clickable(role = androidx.compose.ui.semantics.Role.Button, onClick = onSearch)
                .padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, because the clickable capsule around it already
            // stands for the search action.
            Icon(
                Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = c.placeholder,
            )
            Spacer(Modifier.width(8.dp))
            // Weight 1f makes the hint text fill the free space, which pushes the OCR button to
            // the right edge of the capsule.
            Text(
                "搜索单词",
                modifier = Modifier.weight(1f),
                color = c.placeholder,
                style = AppFont.body.copy(fontSize = 14.sp),
            )
            // The whole capsule is clickable for onSearch, but this nested IconButton handles its
            // own taps first. A tap on the camera runs onOcr, and a tap anywhere else runs
            // onSearch.
            IconButton(onClick = onOcr) {
                // The icon and its accessibility label depend on the platform: screenshot
                // recognition on desktop, and taking a photo elsewhere.
                Icon(
                    if (isDesktop) Icons.Outlined.ImageSearch else Icons.Outlined.PhotoCamera,
                    contentDescription = if (isDesktop) "截图识字" else "拍照查词",
                    modifier = Modifier.size(18.dp),
                    tint = c.primary,
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        // 签到（单一 icon：未签 = 线稿勾，已签 = 实心勾）
        IconButton(onClick = onCheckin) {
            // Before the check-in onCheckin checks in; after it, the caller's onCheckin opens the
            // share poster. The filled success-coloured tick marks the checked-in state.
            Icon(
                if (isCheckedIn) Icons.Default.Verified else Icons.Outlined.OutlinedVerified,
                contentDescription = if (isCheckedIn) "已签到" else "签到",
                modifier = Modifier.size(22.dp),
                tint = if (isCheckedIn) AppColors.success else c.placeholder,
            )
        }

        // 公告铃铛
        if (onAnnouncements != null) {
            // The bell appears only when the caller supplies a callback. A null onAnnouncements
            // removes it from the layout entirely.
            AnnouncementBell(onClick = onAnnouncements, tint = c.placeholder)
        }
    }
}

/**
 * Joins the day's activity, overall progress and streak into one centred caption, leaving out zero
 * counts so the line shows only what actually happened.
 */
@Composable
fun HeroFootline(state: HomeUiState, modifier: Modifier = Modifier) {
    val c = homePalette()
    // Each counter is added only when it is positive. Grammar learned and grammar reviewed today
    // are summed into a single entry.
    val today = buildList {
        if (state.wordsLearned > 0) add("新学 ${state.wordsLearned}")
        if (state.wordsReviewed > 0) add("复习 ${state.wordsReviewed}")
        val gram = state.grammarLearnedToday + state.grammarReviewedToday
        if (gram > 0) add("语法 $gram")
        if (state.conjugationRepsToday > 0) add("变形 ${state.conjugationRepsToday}")
    }
    val parts = buildList {
        // The day's items and the outer parts use the same " · " separator. For example, learned
        // 5, grammar 1+2, 120 of 800 and a streak of 4 give "今天 新学 5 · 语法 3 · 已学 120 / 800 · 连续 4
        // 天".
        if (today.isNotEmpty()) add("今天 ${today.joinToString(" · ")}")
        // Progress is always added, so the line is never empty. With every counter at zero it
        // still reads "已学 0 / 0".
        add("已学 ${state.learnedInSource} / ${state.totalWordCount}")
        if (state.currentStreak > 0) add("连续 ${state.currentStreak} 天")
    }
    val line = parts.joinToString(" · ")
    // maxLines = 2 lets a long summary wrap once on narrow screens. Tabular figures keep the
    // digits the same width.
    Text(
        line,
        modifier = modifier.fillMaxWidth().padding(start = 8.dp, top = 10.dp, end = 8.dp),
        color = c.placeholder,
        style = AppFont.caption.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFeatureSettings = "tnum"),
        textAlign = TextAlign.Center,
        maxLines = 2,
    )
}

// ── 快捷入口 ──────────────────────────────────────────────────

// 快捷角标：按 usageKey 显示关键数字，无数据时显示 —
fun quickBadge(item: HomeFeature, state: HomeUiState): String = when (item.usageKey) {
    "生词本" -> if (state.favoriteCount > 0) state.favoriteCount.toString() else "—"
    "语法库" -> if (state.grammarDue > 0) state.grammarDue.toString() else state.selectedLevel
    "错词专攻" -> if (state.mistakeCount > 0) state.mistakeCount.toString() else "—"
    else -> "—"
}

// 快捷入口横排：中间用发丝竖线分隔，角标=关键数字
@Composable
fun QuickToolbar(
    items: List<HomeFeature>,
    state: HomeUiState,
    modifier: Modifier = Modifier,
) {
    val c = homePalette()
    // The same shape is used for the shadow, clip and border, so all three follow the same rounded
    // outline.
    val shape = RoundedCornerShape(20.dp)
    // IntrinsicSize.Min sets the row's height from the minimum intrinsic heights of its children.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 10.dp, shape = shape,
                ambientColor = c.primary.copy(alpha = 0.06f),
                spotColor = c.primary.copy(alpha = 0.08f),
            )
            .clip(shape)
            .background(c.card)
            .border(1.dp, c.border.copy(alpha = 0.7f), shape)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A divider is drawn before every item except the first, so n items produce n−1 dividers.
        items.forEachIndexed { idx, item ->
            if (idx > 0) {
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(34.dp)
                        .background(c.border.copy(alpha = 0.8f), RoundedCornerShape(1.dp)),
                )
            }
            // Because remember is called inside the loop, each interaction source is tied to the
            // item's position in the list. If the list is reordered, the press sources stay with
            // positions, not with items.
            val interaction = remember { MutableInteractionSource() }
            // Each entry takes an equal share of the width. The default indication is null, so the
            // 0.95 pressScale driven by the shared interaction source is the only press feedback.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .pressScale(interaction, 0.95f)
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        role = androidx.compose.ui.semantics.Role.Button,
                        onClick = item.action,
                    )
                    .padding(vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    item.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = c.primary.copy(alpha = 0.85f),
                )
                Text(
                    item.label,
                    color = c.secondary,
                    style = AppFont.caption.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal),
                    maxLines = 1,
                )
                // The badge text comes from quickBadge. It shows the item's key count when one
                // exists, or a dash, or the selected level when no grammar is due.
                Text(
                    quickBadge(item, state),
                    color = c.text,
                    style = AppFont.body.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFeatureSettings = "tnum"),
                    maxLines = 1,
                )
            }
        }
    }
}

// ── 练习区入口 ─────────────

@Composable
fun PracticeEntryRow(
    mode: LearningMode,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = homePalette()
    val shape = RoundedCornerShape(20.dp)
    // One interaction source is shared between pressScale and clickable, so a press on the
    // clickable drives the scale.
    val interaction = remember { MutableInteractionSource() }
    // pressScale comes before the clip, background and border, so its effect covers the whole
    // card. The padding comes after clickable, so the 16dp margin is tappable as well.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .pressScale(interaction, 0.98f)
            .clip(shape)
            .background(c.card)
            .border(1.dp, c.border.copy(alpha = 0.7f), shape)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = androidx.compose.ui.semantics.Role.Button,
                onClick = onOpen,
            )
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The grid icon sits in a 40dp circle filled with the palette's light primary colour.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(c.primaryLight, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.GridView,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = c.primary,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all the space between the icon badge and the chevron,
        // which allows the subtitle to shrink.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "练习",
                color = c.text,
                style = AppFont.body.copy(fontSize = 15.sp),
            )
            // BRAIN mode lists a different set of practice types than every other mode. The
            // single-line ellipsis cuts the list short on narrow widths.
            Text(
                if (mode == LearningMode.BRAIN)
                    "背词方式 · 听力跟读 · 语法真题 · 我的词"
                else
                    "刷题练习 · 听写变形 · 语法真题 · 我的词",
                color = c.placeholder,
                style = AppFont.caption.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The trailing chevron only points the way forward. Taps are handled by the row itself.
        Icon(
            Icons.Default.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = c.placeholder,
        )
    }
}
