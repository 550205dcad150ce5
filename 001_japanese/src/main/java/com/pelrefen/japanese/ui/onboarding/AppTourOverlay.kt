/*
 * Dims the screen everywhere except one step's target and shows a card with the step text and
 * navigation buttons. Targets mark themselves with appTourTarget, which, only while its step is
 * the current one, records its root bounds in the shared bounds map of the TourAnchors provided
 * through LocalAppTour and scrolls itself into view. AppTourOverlay reads that map for the current
 * step, converts the bounds to its own coordinates and puts the card on the half away from the
 * target.
 */
package com.pelrefen.japanese.ui.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.service.AppTourStep
import com.pelrefen.japanese.ui.theme.AppFont

/**
 * Defaults to null, so appTourTarget does nothing on screens with no provided TourAnchors.
 */
val LocalAppTour = staticCompositionLocalOf<TourAnchors?> { null }

/**
 * For any step other than the current one the modifier is returned unchanged, adding no tag, no
 * bounds tracking and no scrolling.
 */
fun Modifier.appTourTarget(step: AppTourStep): Modifier = composed {
    val anchors = LocalAppTour.current
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val currentTour = anchors?.tour
    if (currentTour?.current != step) return@composed this

    // Removes this step's entry when the target leaves composition or the keys change, so the
    // overlay does not highlight bounds of a target that is gone.
    DisposableEffect(anchors, step) {
        onDispose { anchors?.bounds?.remove(step) }
    }
    LaunchedEffect(anchors, step) {
        // Wait one frame so the target is laid out before scrolling to it.
        withFrameNanos { }
        bringIntoViewRequester.bringIntoView()
    }
    // Bounds are rewritten on every layout pass, so the map follows the target as it moves.
    testTag("app_tour.target.${step.name}")
        .bringIntoViewRequester(bringIntoViewRequester)
        .onGloballyPositioned { anchors?.bounds?.set(step, it.boundsInRoot()) }
}

@Composable
fun AppTourOverlay(anchors: TourAnchors) {
    val tour = anchors.tour
    val step = tour.current ?: return
    // Overlay's own root bounds, set after layout; Rect.Zero until the first layout pass, so the
    // first frame sees a height of zero.
    var root by remember { mutableStateOf(Rect.Zero) }
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .testTag("app_tour.overlay")
            .onGloballyPositioned { root = it.boundsInRoot() }
            // Swallow taps so the content below the overlay is not reachable.
            .pointerInput(Unit) { detectTapGestures { } },
    ) {
        // Shifts the target's root bounds into overlay-local space: a target at (40, 300) under an
        // overlay whose top-left is (0, 100) is highlighted at (40, 200). Null when the step has
        // no recorded bounds, and then the whole screen is dimmed.
        val highlight = anchors.bounds[step]?.translate(-root.topLeft)
        Canvas(Modifier.fillMaxSize()) {
            // Even-odd fill leaves the highlighted target uncovered.
            val outside = Path().apply {
                // The full rectangle and the rounded highlight overlap only inside the highlight,
                // where the fill count is two, so that region stays clear.
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, size.width, size.height))
                if (highlight != null) {
                    addRoundRect(
                        RoundRect(highlight, CornerRadius(16.dp.toPx())),
                    )
                }
            }
            drawPath(outside, Color.Black.copy(alpha = 0.55f))
        }

        // With an 800 px tall overlay and a target centred at y = 300, 300 < 400 so the card sits
        // at the bottom; with no target it also goes to the bottom.
        val placeBottom = highlight == null || highlight.center.y < (root.bottom - root.top) / 2f
        // Caps the card at 52% of the overlay height with a 180 dp floor: 800 px at density 2
        // gives 208 dp, while 600 px gives 156 dp and is raised to 180 dp.
        val maximumCardHeight = with(density) { ((root.bottom - root.top) * 0.52f).toDp() }
            .coerceAtLeast(180.dp)

        Surface(
            modifier = Modifier
                .align(if (placeBottom) Alignment.BottomCenter else Alignment.TopCenter)
                .padding(16.dp)
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .heightIn(max = maximumCardHeight),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Scrolling keeps long step text reachable within the height cap.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Index is zero-based, so the first of five steps shows 1 / 5.
                    Text(
                        "${tour.index + 1} / ${tour.steps.size}",
                        Modifier.weight(1f),
                        style = AppFont.caption,
                    )
                    TextButton(
                        onClick = tour::stop,
                        modifier = Modifier.testTag("app_tour.skip"),
                    ) { Text("跳过") }
                }
                Text(step.title, Modifier.testTag("app_tour.title"), style = AppFont.title)
                Text(step.body, style = AppFont.body)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The back button appears only after the first step.
                    if (tour.index > 0) TextButton(onClick = tour::goBack) { Text("上一步") }
                    // The last step calls the same advance; only the label changes when index
                    // equals the last index.
                    Button(
                        onClick = tour::advance,
                        modifier = Modifier.testTag("app_tour.next"),
                    ) { Text(if (tour.index == tour.steps.lastIndex) "开始使用" else "下一步") }
                }
            }
        }
    }
}
