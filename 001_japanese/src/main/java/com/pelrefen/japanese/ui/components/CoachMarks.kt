/*
 * Keeps onboarding-tip state in the settings preferences. A boolean under the tip id marks it
 * finished, and a date string under a derived key records the last day it was shown. shouldShow
 * combines both, so a tip appears at most once per day until it is marked done; reset clears both
 * keys.
 */
package com.pelrefen.japanese.ui.components

import com.pelrefen.japanese.AppContainer
import java.time.LocalDate
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlin.math.roundToInt

/**
 * 新手引导状态。
 */
object CoachMarks {

    /** 学习页引导 id。 */
    const val STUDY_V1 = "coach_marks_study_v1"

    private const val PREFS = "settings"

    /** 学习页 3 步引导。 */
    val studySteps: List<CoachMarkStep> = listOf(
        CoachMarkStep(
            "rating",
            title = "凭第一反应打分",
            body = "想起来了就点「认识」，没想起来就点「忘了」——不用纠结，打分只是告诉系统下次什么时候再见。"
        ),
        CoachMarkStep(
            "swipe",
            title = "左右滑动也可以",
            body = "往右滑 = 认识，往左滑 = 忘了。习惯之后比按钮快。"
        ),
        CoachMarkStep(
            "detail",
            title = "想看更多点这里",
            body = "例句、中文陷阱、记忆钩子都在详情里；卡片正面故意少放，先回忆再看。"
        )
    )

    /**
     * For id coach_marks_study_v1 the day key is coach_marks_study_v1_shown_day.
     */
    private fun dayKey(id: String) = "${id}_shown_day"

    /** 已完成（永久不再触发）；容器未初始化时视为已完成。 */
    fun isDone(id: String): Boolean =
        if (!AppContainer.isInitialized) true
        else AppContainer.instance.prefs(PREFS).getBoolean(id, false)

    /**
     * 触发条件：未完成 且 今天还没弹过。
     * 每个 coach mark 每天最多展示一次，直到完成才永久停止。
     */
    fun shouldShow(id: String, today: LocalDate = LocalDate.now()): Boolean {
        // isDone reports true when the container is not initialized, so the getInstance call below
        // is reached only after initialization.
        if (isDone(id)) return false
        val prefs = AppContainer.instance.prefs(PREFS)
        // Compares ISO date strings. A missing entry reads as null and never equals today, so a
        // tip that was never shown will show.
        return prefs.getString(dayKey(id), null) != today.toString()
    }

    /** 记录当天已展示。 */
    fun markShownToday(id: String, today: LocalDate = LocalDate.now()) {
        if (!AppContainer.isInitialized) return
        AppContainer.instance.prefs(PREFS).edit().putString(dayKey(id), today.toString()).apply()
    }

    /** 标记为完成（永久不再触发）。 */
    fun markDone(id: String) {
        if (!AppContainer.isInitialized) return
        AppContainer.instance.prefs(PREFS).edit().putBoolean(id, true).apply()
    }

    /** 清除完成态与当天已展示记录。 */
    fun reset(id: String) {
        if (!AppContainer.isInitialized) return
        AppContainer.instance.prefs(PREFS).edit().remove(id).remove(dayKey(id)).apply()
    }
}

/*
 * Draws a step-by-step guided tour over a screen. rememberCoachMarks builds a CoachMarksState once
 * per id. coachMarkAnchor stores each anchored element's root bounds in state.anchors as layout
 * runs. CoachMarksOverlay reads the current step, looks up its anchor rectangle, dims the screen,
 * and places a bubble below or above the anchor with a border around it. Anchors must be laid out
 * before the overlay can place the bubble next to them; until then the bubble falls back to
 * bottom-center. Tapping the scrim or the next button advances through state.next(), and skip
 * calls state.finish().
 */
/**
 * Fixed estimate of the bubble's height, used only to decide whether it fits below the anchor; the
 * real rendered height is never measured.
 */
private const val BUBBLE_HEIGHT_DP = 150

/** Coach-mark 步骤控制器；CoachMarks.shouldShow 为 false 时直接视为已完成。 */
@Composable
fun rememberCoachMarks(id: String, steps: List<CoachMarkStep>): CoachMarksState =
    remember(id) {
        // State is keyed on id alone, so a different steps list passed with the same id reuses the
        // existing state. A tour that CoachMarks.shouldShow rejects starts already done.
        CoachMarksState(id = id, steps = steps, initiallyDone = !CoachMarks.shouldShow(id))
    }

/** 对 Modifier 调用此方法标记锚点（key）——内部记录相对 root 的 bounds。 */
fun Modifier.coachMarkAnchor(state: CoachMarksState, key: String): Modifier {
    // Once the tour is done, no layout callback is attached, so no bounds are recorded.
    if (state.done) return this
    // Runs after every layout pass and overwrites the entry for key, so if two elements share a
    // key, the one positioned last wins.
    return this.onGloballyPositioned { coords ->
        state.anchors[key] = coords.boundsInRoot()
    }
}

/** 蒙版 + 气泡覆盖层。点击蒙版进入下一步。 */
@Composable
fun CoachMarksOverlay(state: CoachMarksState, modifier: Modifier = Modifier) {
    // With no current step, nothing is drawn and the tour is not marked as shown.
    val step = state.current ?: return
    // Keyed on the tour id, so the marking runs once while the overlay stays in composition, not
    // once per step.
    LaunchedEffect(state.id) { CoachMarks.markShownToday(state.id) }

    val density = LocalDensity.current
    // Null on the first frame, before the overlay has been laid out, so that frame places the
    // bubble at the bottom center.
    var overlayBounds by remember { mutableStateOf<Rect?>(null) }
    // Null when the step's key was never anchored or its element has not been laid out yet.
    val anchorBounds = state.anchors[step.anchorKey]

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { overlayBounds = it.boundsInRoot() }
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(interactionSource = null, indication = null) { state.next() },
        contentAlignment = Alignment.TopStart,
    ) {
        // 决定 bubble 放在 anchor 上方还是下方
        val bubbleHeightPx = with(density) { BUBBLE_HEIGHT_DP.dp.toPx() }
        val bubbleMarginPx = with(density) { AppSpacing.md.toPx() }
        val bounds = overlayBounds
        // Positions are converted to the overlay's own coordinates. Example in px: overlay top 0,
        // height 800, margin 16, bubble 150. An anchor bottom of 600 gives below = 616, and 616 +
        // 150 ≤ 800, so the bubble goes below. An anchor spanning 650–700 gives below = 716, and
        // 866 > 800, so the bubble goes above at 650 − 150 − 16 = 484.
        val offsetY: Int? = if (anchorBounds != null && bounds != null) {
            val below = anchorBounds.bottom - bounds.top + bubbleMarginPx
            val above = anchorBounds.top - bounds.top - bubbleHeightPx - bubbleMarginPx
            if (below + bubbleHeightPx <= bounds.height) {
                below.roundToInt()
            } else {
                // Clamped so the bubble never starts above the overlay's top; the bubble may then
                // overlap the anchor.
                above.coerceAtLeast(0f).roundToInt()
            }
        } else {
            null
        }

        // Bubble
        val bubblePad = if (offsetY == null) {
            // 放底部居中
            Modifier.align(Alignment.BottomCenter)
        } else {
            // X stays 0 because the bubble fills the width and gets its side inset from padding.
            Modifier.offset { IntOffset(0, offsetY) }
        }

        // Bottom padding applies only in the fallback bottom-center case, to lift the bubble off
        // the screen edge.
        Surface(
            modifier = Modifier
                .then(bubblePad)
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.lg)
                .padding(bottom = if (offsetY == null) AppSpacing.xxl else 0.dp),
            shape = RoundedCornerShape(AppRadius.md),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 8.dp,
        ) {
            Column(
                modifier = Modifier.padding(AppSpacing.base),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        step.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = AppFont.heading.copy(fontSize = 15.sp),
                        modifier = Modifier.weight(1f),
                    )
                    // One-based progress, so index 0 of 3 steps shows 1/3.
                    Text(
                        "${state.stepIndex + 1}/${state.steps.size}",
                        color = AppColors.textPlaceholder,
                        style = AppFont.caption,
                    )
                }
                Text(
                    step.body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = AppFont.body.copy(fontSize = 14.sp),
                )
                Spacer(Modifier.height(AppSpacing.xs))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Skip ends the whole tour rather than advancing one step.
                    TextButton(onClick = { state.finish() }) {
                        Text("跳过")
                    }
                    Spacer(Modifier.width(AppSpacing.xs))
                    // Same action as tapping the scrim; on the last step the label changes to
                    // signal completion.
                    TextButton(onClick = { state.next() }) {
                        Text(
                            if (state.stepIndex + 1 >= state.steps.size) "知道了" else "下一步",
                            color = AppColors.primary,
                        )
                    }
                }
            }
        }

        // Anchor 高亮框
        if (anchorBounds != null && bounds != null) {
            // Drawn after the bubble, so it sits on top of it. The scrim is not cut out, so the
            // anchor stays dimmed and only gains a border. Root bounds are shifted into overlay
            // space, and the anchor's pixel size is converted to dp.
            Box(
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (anchorBounds.left - bounds.left).roundToInt(),
                            (anchorBounds.top - bounds.top).roundToInt(),
                        )
                    }
                    .size(
                        width = with(density) { (anchorBounds.right - anchorBounds.left).toDp() },
                        height = with(density) { (anchorBounds.bottom - anchorBounds.top).toDp() },
                    )
                    .background(Color.Transparent, RoundedCornerShape(AppRadius.sm))
                    .padding(0.dp),
            ) {
                // A transparent-fill Surface is used just to draw the rounded warning-colored
                // border.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(AppRadius.sm),
                    color = Color.Transparent,
                    border = BorderStroke(2.dp, AppColors.warning),
                ) {}
            }
        }
    }
}
