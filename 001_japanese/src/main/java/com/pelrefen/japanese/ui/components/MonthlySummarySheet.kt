/*
 * Renders a scrollable monthly study summary from one data object, stacked top to bottom as a drag
 * handle, a month switcher, a gradient title, stat tiles, a check-in calendar, the longest streak,
 * a brand row and a close button. The public composable does all the layout and hands single
 * values to two private helpers: SummaryStatCard draws each number-with-unit tile and MiniCalendar
 * draws the month grid. It keeps no state except the scroll position. Month navigation is only
 * reported upward as a -1 or +1 delta through onChangeMonth, so the sheet changes month only when
 * the caller passes new data. The close button only calls onDismiss.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import java.time.YearMonth

/**
 * 月度学习总结卡片。
 *
 * 接收 [MonthlySummaryData] 显示月度统计数据：
 * - 顶部月份 + 导航（上月/下月）
 * - 2x2 统计卡片
 * - 迷你日历，已签到日期高亮
 * - 最长连续记录
 * - 品牌水印
 * - 关闭按钮
 */
@Composable
fun MonthlySummarySheet(
    data: MonthlySummaryData,
    onDismiss: () -> Unit,
    onChangeMonth: (Int) -> Unit = {},
) {
    // The month number is not zero-padded, so single-digit months show as one digit; the same
    // label is reused in the navigation row and in the title.
    val monthLabel = "${data.month.year}年${data.month.monthValue}月"

    // verticalScroll comes before the bottom padding, so the padding belongs to the scrolled
    // content and is reached only at the end of the scroll, not fixed at the bottom edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = AppSpacing.xxxl)
    ) {
        // 顶部拖拽指示条
        Box(
            Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The inner bar is 36dp wide, 4dp high and has 2dp corners, so its ends are fully
            // rounded; the outer Box only centers it horizontally.
            Box(
                modifier = Modifier
                    .padding(top = AppSpacing.sm)
                    .width(36.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(MaterialTheme.colorScheme.outline)
            )
        }

        // 月份导航行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = AppSpacing.base, top = AppSpacing.sm, end = AppSpacing.base),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only a delta is passed, never a target month; with the default empty onChangeMonth
            // both arrows do nothing.
            IconButton(onClick = { onChangeMonth(-1) }) {
                Icon(
                    imageVector = Icons.Filled.ChevronLeft,
                    contentDescription = "上一个月",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.weight(1f))
            Text(
                text = monthLabel,
                style = AppFont.heading,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(Modifier.weight(1f))
            // Only the forward arrow can be disabled; the backward arrow is always enabled
            // whatever the data holds.
            IconButton(
                onClick = { onChangeMonth(+1) },
                enabled = data.canGoForward
            ) {
                // An explicit tint overrides the dimmed content color that a disabled IconButton
                // provides, so the tint itself must switch to outline for the arrow to look
                // disabled.
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = "下一个月",
                    tint = if (data.canGoForward) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.outline
                    }
                )
            }
        }

        // 渐变标题区域
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md)
                .clip(RoundedCornerShape(AppRadius.md))
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color(0xFF0A6FDB), Color(0xFF0857AE))
                    )
                )
                .padding(vertical = AppSpacing.lg),
            contentAlignment = Alignment.Center
        ) {
            // The month label is embedded in the banner text, so it always matches the month shown
            // in the navigation row.
            Text(
                text = "银妆日语 · ${monthLabel}学习总结",
                style = AppFont.heading.copy(
                    color = Color.White,
                    fontSize = 16.sp,
                    letterSpacing = 1.sp
                )
            )
        }

        // The modifier order in the banner above matters: outer padding keeps margins outside the
        // gradient, and clip and background come before the inner vertical padding so the gradient
        // fills that padding too.
        Spacer(Modifier.height(AppSpacing.md))

        // 2x2 统计卡片
        Column(
            modifier = Modifier.padding(horizontal = AppSpacing.base, vertical = 0.dp)
        ) {
            // 第一行：学习单词 + 复习单词
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                verticalAlignment = Alignment.Top
            ) {
                // Each tile gets weight(1f) from the Row scope and passes it to its Surface, so
                // the two tiles in a row split the width evenly after the md gap.
                SummaryStatCard(
                    value = "${data.wordsLearned}",
                    unit = "词",
                    label = "学习单词",
                    color = AppColors.primary,
                    modifier = Modifier.weight(1f)
                )
                SummaryStatCard(
                    value = "${data.wordsReviewed}",
                    unit = "词",
                    label = "复习单词",
                    color = AppColors.success,
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(AppSpacing.md))
            // 第二行：学习时间 + 签到天数
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                verticalAlignment = Alignment.Top
            ) {
                // Values are printed as raw integers with no thousands grouping or conversion, so
                // minutes stay minutes even for large totals.
                SummaryStatCard(
                    value = "${data.studyMinutes}",
                    unit = "分钟",
                    label = "学习时间",
                    color = Color(0xFFF59E0B),
                    modifier = Modifier.weight(1f)
                )
                SummaryStatCard(
                    value = "${data.checkinDays}",
                    unit = "天",
                    label = "签到天数",
                    color = Color(0xFF8B5CF6),
                    modifier = Modifier.weight(1f)
                )
            }

            // 第三行：语法练习 + 动词变形（仅当有数据时显示）
            if (data.grammarPoints > 0 || data.conjugationReps > 0) {
                // The third row is added only when at least one of the two counts is positive;
                // when both are zero, no extra spacer or row is created.
                Spacer(Modifier.height(AppSpacing.md))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each tile in this row is checked on its own, so when only one count is
                    // positive that single weighted tile fills the whole row width instead of half
                    // of it.
                    if (data.grammarPoints > 0) {
                        SummaryStatCard(
                            value = "${data.grammarPoints}",
                            unit = "点",
                            label = "语法练习",
                            color = AppColors.primary,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    if (data.conjugationReps > 0) {
                        SummaryStatCard(
                            value = "${data.conjugationReps}",
                            unit = "题",
                            label = "动词变形",
                            color = AppColors.primary,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }

        // The calendar gets the month and the set of checked-in day numbers directly from the data
        // and uses nothing else.
        Spacer(Modifier.height(AppSpacing.lg))

        // 迷你日历
        MiniCalendar(
            month = data.month,
            checkedInDays = data.checkedInDates,
            modifier = Modifier.padding(horizontal = AppSpacing.base, vertical = 0.dp)
        )

        Spacer(Modifier.height(AppSpacing.lg))

        // 最长连续记录
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.base, vertical = 0.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative with a null content description, so screen readers read only
            // the streak text.
            Icon(
                imageVector = Icons.Filled.LocalFireDepartment,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFF59E0B)
            )
            Spacer(Modifier.width(AppSpacing.sm))
            // maxStreak is shown as given; it is not checked against the calendar's check-in
            // count.
            Text(
                text = "最长连续 ${data.maxStreak} 天",
                style = AppFont.body.copy(fontWeight = FontWeight.Medium),
                color = MaterialTheme.colorScheme.onSurface
            )
        }

        Spacer(Modifier.height(AppSpacing.lg))

        // 品牌行
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The logo and the name text are centered together as one group, separated by an sm
            // spacer.
            BrandLogoMark(size = 24.dp)
            Spacer(Modifier.width(AppSpacing.sm))
            Text(
                text = "银妆日语",
                style = AppFont.caption.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )
        }

        Spacer(Modifier.height(AppSpacing.xl))

        // 关闭按钮
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.xl)
        ) {
            // The button gets horizontal margin from the outer Box's xl padding, and fillMaxWidth
            // then stretches it across the remaining width.
            GradientButton(
                text = "关闭",
                onClick = onDismiss,
                contentPadding = PaddingValues(vertical = 15.dp),
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/** 月度总结中的小统计卡片 */
@Composable
private fun SummaryStatCard(
    value: String,
    unit: String,
    label: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes on the Surface, so a weight set in the parent Row sizes the whole
    // tile, background included.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(AppRadius.sm),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = AppSpacing.base),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Bottom alignment puts the small unit text level with the bottom of the large number
            // instead of centering it vertically.
            Row(
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    text = value,
                    style = AppFont.title.copy(
                        color = color,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                Spacer(Modifier.width(2.dp))
                // The extra 4dp bottom padding lifts the unit from the bottom edge of the 28sp
                // number so it sits closer to that number's baseline.
                Text(
                    text = unit,
                    style = AppFont.caption.copy(color = color),
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }
            Spacer(Modifier.height(AppSpacing.xs))
            Text(
                text = label,
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** 迷你日历，用填色圆圈标记已签到日期 */
@Composable
private fun MiniCalendar(
    month: YearMonth,
    checkedInDays: Set<Int>,
    modifier: Modifier = Modifier
) {
    // lengthOfMonth accounts for leap years, so February gives 29 cells in leap years and 28
    // otherwise.
    val daysInMonth = month.lengthOfMonth()
    // ISO day-of-week runs Monday=1 to Sunday=7, so subtracting 1 gives the number of blank
    // leading cells in a Monday-first grid: 0 for a Monday start and 6 for a Sunday start.
    val firstDayOfWeek = month.atDay(1).dayOfWeek.value - 1

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.sm),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Column(modifier = Modifier.padding(AppSpacing.md)) {
            // 星期标题
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The headers are Monday-first to match the offset computed above, and each uses
                // weight(1f) so its column lines up with the grid cells below.
                listOf("一", "二", "三", "四", "五", "六", "日").forEach { day ->
                    Text(
                        text = day,
                        style = AppFont.badge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            Spacer(Modifier.height(AppSpacing.sm))

            // 日历格子
            val totalCells = firstDayOfWeek + daysInMonth
            // This is a ceiling division by 7: a 31-day month starting on Sunday has 6 + 31 = 37
            // cells and (37 + 6) / 7 = 6 rows, while a 28-day month starting on Monday has 28
            // cells and (28 + 6) / 7 = 4 rows.
            val rows = (totalCells + 6) / 7

            for (row in 0 until rows) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    for (col in 0 until 7) {
                        val cellIndex = row * 7 + col
                        // This maps a grid position to a day number; with a Sunday start the
                        // offset is 6, so cell index 6 gives day 1 and indexes 0 to 5 give day
                        // values of 0 or less.
                        val day = cellIndex - firstDayOfWeek + 1

                        // Leading cells with a day of 0 or less and trailing cells past the
                        // month's length fall outside this range and become blank spacers.
                        if (day in 1..daysInMonth) {
                            val isChecked = checkedInDays.contains(day)
                            // aspectRatio(1f) makes each day cell square, so the row height
                            // follows the 1/7 column width.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f),
                                contentAlignment = Alignment.Center
                            ) {
                                // Only day numbers in the set are highlighted; numbers in the set
                                // outside 1..daysInMonth never match a cell, and an empty set
                                // leaves every day unmarked.
                                if (isChecked) {
                                    Box(
                                        modifier = Modifier
                                            .size(22.dp)
                                            .clip(CircleShape)
                                            .background(AppColors.success),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = "$day",
                                            style = AppFont.badge.copy(
                                                color = Color.White,
                                                fontSize = 10.sp
                                            )
                                        )
                                    }
                                } else {
                                    Text(
                                        text = "$day",
                                        style = AppFont.badge.copy(fontSize = 10.sp),
                                        color = AppColors.textPlaceholder
                                    )
                                }
                            }
                        } else {
                            // A blank cell keeps the same 1/7 weight as a day cell so the columns
                            // stay aligned, but it has no height of its own; the row height comes
                            // from the square day cells beside it.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
