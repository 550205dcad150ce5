/*
 * Renders the home-screen banner for the streak-revival flow. The public composable maps each
 * phase to an icon, a title, a subtitle, a button label, an optional progress pair and one
 * callback. The private BannerCard then draws the same layout for every case. Data flows one way,
 * from the phase and the two window strings into BannerCard. No state is kept here, so the banner
 * simply redraws whenever the caller passes a new phase. The button is the only interactive
 * element, and it runs whichever callback the current branch chose.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.service.StreakRevivalService
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * 首页"连胜复活"横幅——按 [phase] 自适应渲染邀请 / 进度 / 庆祝,Hidden 时整块不渲染。
 *
 * 横向满宽 + [AppSpacing.base] 内缩。
 */
@Composable
fun StreakRevivalBanner(
    phase: StreakRevivalService.Phase,
    windowTitle: String,
    windowSubtitle: String,
    onOptIn: () -> Unit,
    onStudy: () -> Unit,
    onDismissCelebration: () -> Unit,
) {
    // Each branch binds exactly one callback to the button, so the same button opts in, opens
    // study, or dismisses the celebration depending on the phase.
    when (phase) {
        StreakRevivalService.Phase.Hidden -> Unit
        is StreakRevivalService.Phase.Offer -> BannerCard(
            icon = Icons.Filled.LocalFireDepartment,
            title = "找回你的 ${phase.lostStreak} 天连胜",
            subtitle = "$windowTitle · 完成 3 次学习就能一次找回 · $windowSubtitle",
            button = "参加",
            progress = null,
            action = onOptIn,
        )
        is StreakRevivalService.Phase.InProgress -> {
            // Clamps the count so the title never shows more done than required. For example,
            // done=4 and required=3 gives "3/3" and a fully lit bar, not "4/3".
            val done = minOf(phase.done, phase.required)
            // Once done reaches required, the text switches from counting the remaining sessions
            // to saying one study today makes the revival take effect. For example, done=1 and
            // required=3 reads "再学 2 次".
            val subtitle =
                if (phase.done >= phase.required) {
                    "今天学一题即可生效，找回 ${phase.lostStreak} 天连胜"
                } else {
                    "再学 ${phase.required - phase.done} 次，${phase.lostStreak} 天连胜就回来了"
                }
            // This is the only branch that passes a progress pair, so only the in-progress phase
            // draws the segment bar.
            BannerCard(
                icon = Icons.Filled.LocalFireDepartment,
                title = "复活进行中 · $done/${phase.required}",
                subtitle = subtitle,
                button = "去学习",
                progress = done to phase.required,
                action = onStudy,
            )
        }
        is StreakRevivalService.Phase.Revived -> BannerCard(
            icon = Icons.Filled.Verified,
            title = "连胜复活了，现在是 ${phase.streak} 天",
            subtitle = "别再断了。今天开始每天都来一下。",
            button = "好",
            progress = null,
            action = onDismissCelebration,
        )
    }
}

/**
 * The weighted middle column takes all the width the icon badge and button leave, so long text
 * wraps rather than pushing the button off the card.
 */
@Composable
private fun BannerCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    button: String,
    progress: Pair<Int, Int>?,
    action: () -> Unit,
) {
    val fireGradient = Brush.linearGradient(
        colors = listOf(Color(0xFFF97316), Color(0xFFEF4444)),
    )
    // Modifier order matters here. The outer padding comes before background, so the gradient is
    // painted inside the side and top inset. The last padding then insets the content within the
    // gradient.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.base)
            .padding(top = AppSpacing.md)
            .background(
                brush = fireGradient,
                shape = RoundedCornerShape(18.dp),
            ).padding(AppSpacing.base),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 40dp translucent circle sits behind the smaller 22dp icon, giving every phase
        // the same badge size.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Color.White.copy(alpha = 0.2f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative; the title text carries the meaning for accessibility.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.White,
            )
        }
        Spacer(modifier = Modifier.width(AppSpacing.md))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = title,
                style = AppFont.heading.copy(fontSize = 15.sp),
                color = Color.White,
            )
            // maxLines caps the subtitle at two lines, so a long subtitle such as the three-part
            // offer text is cut off rather than growing the card.
            Text(
                text = subtitle,
                style = AppFont.caption.copy(fontSize = 11.sp),
                color = Color.White.copy(alpha = 0.85f),
                maxLines = 2,
            )
            // A null progress skips the bar entirely; otherwise the pair is destructured into done
            // and required.
            progress?.let { (done, required) ->
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Draws one segment per required step, and equal weights split the row evenly.
                    // Segments with an index below done are solid. For example, done=2 and
                    // required=3 lights segments 0 and 1. A required of zero draws nothing.
                    for (i in 0 until required) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(4.dp)
                                .background(
                                    color = if (i < done) Color.White else Color.White.copy(alpha = 0.3f),
                                    shape = RoundedCornerShape(2.dp),
                                ),
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.width(AppSpacing.sm))
        // Surface with onClick makes the whole pill tappable. The 999dp radius exceeds half its
        // height, so both ends are fully rounded.
        Surface(
            onClick = action,
            shape = RoundedCornerShape(999.dp),
            color = Color.White,
        ) {
            Text(
                text = button,
                color = Color(0xFFC2410C),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                style = AppFont.caption.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}
