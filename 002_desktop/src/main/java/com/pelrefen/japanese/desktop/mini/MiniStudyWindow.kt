/*
 * Hosts a floating, undecorated, always-on-top study window inside a Compose Desktop application,
 * driven by a controller's state flow and by a prefs object. MiniStudyWindow reads both and picks
 * the window size and start position. It runs effects that keep the window's size, visibility,
 * capture hiding, alpha and prefs in step, then draws a skin card with hover controls. The hover
 * bars, the card click and the keyboard handler all lead to the same controller calls (rate,
 * reveal, skip, audio) or to the hide, settings and open-main callbacks supplied by the caller.
 */
package com.pelrefen.japanese.desktop.mini

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.platform.PlatformContext

/**
 * Fixed title given to the mini window; the window is undecorated, so no title bar of its own
 * shows it.
 */
internal const val MINI_WINDOW_TITLE = "yz-mini"

/**
 * Mini study HUD host. It is placed inside the `application {}` scope and owns
 * a separate [Window] + its reactive state.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ApplicationScope.MiniStudyWindow(
    visible: Boolean,
    controller: MiniStudyController,
    prefs: MiniStudyPrefs,
    onHide: () -> Unit,
    onOpenMain: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Each new state the controller emits recomposes the whole window body, so the card and the
    // hover controls always reflect the latest word, reveal flag and message.
    val mini by controller.state.collectAsState()
    val skin = prefs.skin
    // The PLAIN skin gets a wide 44 dp strip; every other skin gets a 380 by 108 dp card with room
    // for the bottom control row.
    val initialSize = if (skin == MiniSkin.PLAIN) DpSize(420.dp, 44.dp) else DpSize(380.dp, 108.dp)
    // A negative x means no saved position, for example x = -1 docks the window at the top end of
    // the screen. Only x is tested; y is used as stored once x is zero or more.
    val position = if (prefs.x >= 0) {
        WindowPosition.Absolute(prefs.x.dp, prefs.y.dp)
    } else {
        WindowPosition.Aligned(Alignment.TopEnd)
    }
    // rememberWindowState keeps only its first position and size, so later changes to the prefs do
    // not move it; size changes are pushed in by the effect below.
    val windowState = rememberWindowState(position = position, size = initialSize)

    // Keyed on initialSize, so it reruns only when the skin switches between PLAIN and the others.
    LaunchedEffect(initialSize) { applyMiniWindowSize(windowState, initialSize) }

    // Restarts each time visible flips, letting loadIfVisible react to the window being shown or
    // hidden.
    LaunchedEffect(visible) { loadIfVisible(visible, controller) }

    // Closing the window calls onHide rather than leaving the application. The window is
    // non-resizable; it stays enabled and focusable, since its card takes clicks and keys.
    Window(
        onCloseRequest = onHide,
        state = windowState,
        visible = visible,
        title = MINI_WINDOW_TITLE,
        icon = null,
        undecorated = true,
        // The OS window is transparent only on macOS.
        transparent = PlatformContext.isMac,
        resizable = false,
        enabled = true,
        focusable = true,
        alwaysOnTop = true,
        onPreviewKeyEvent = miniKeyHandler(controller, onHide, onOpenMain),
    ) {
        // Card fades to full opacity on hover; the rest is prefs.opacity.
        var hovered by remember { mutableStateOf(false) }
        // Animates between prefs.opacity and fully opaque as the pointer enters or leaves the
        // card.
        val baseOpacityState = animateFloatAsState(
            targetValue = if (hovered) 1f else prefs.opacity,
            label = "mini-alpha",
        )
        val baseOpacity by baseOpacityState

        // Keyed on visible and hideFromCapture only, so baseOpacity is the value at launch time.
        // Later animation frames do not restart this effect.
        LaunchedEffect(visible, prefs.hideFromCapture) {
            applyWindowEffects(visible, this@Window, prefs, baseOpacityState)
        }

        // Outside macOS the opacity is applied to the window itself.
        if (!PlatformContext.isMac) {
            // Keyed on baseOpacity, so every animated value restarts the effect and is applied to
            // the native window.
            LaunchedEffect(baseOpacity) { applyOpacity(this@Window, baseOpacityState) }
        }

        // The Unit key runs this once for as long as the window content stays in composition.
        LaunchedEffect(Unit) { persistPosition(windowState, prefs) }

        val current = mini.current
        val reveal = mini.isRevealed
        val showRomaji = prefs.showRomaji
        // A controller message takes priority; otherwise a loading text is shown while loading;
        // null when neither applies.
        val message = mini.message ?: if (mini.isLoading) "加载中" else null
        // Bundles the current entry, reveal flag, romaji setting and message into the single value
        // the skin renderer draws.
        val content = MiniCard(
            detail = current,
            revealed = reveal,
            showRomaji = showRomaji,
            placeholder = message,
        )

        // The whole card is a drag handle for moving the undecorated window.
        WindowDraggableArea {
            Box(
                Modifier
                    .fillMaxSize()
                    // On macOS the card fades via the Compose layer; elsewhere it stays at alpha 1.
                    .alpha(if (PlatformContext.isMac) baseOpacity else 1f)
                    .onPointerEvent(PointerEventType.Enter) { hovered = true }
                    .onPointerEvent(PointerEventType.Exit) { hovered = false }
                    // Clip to the skin shape on macOS.
                    .clip(if (PlatformContext.isMac) skin.shape() else RectangleShape)
                    .background(skin.background())
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { controller.toggleReveal() },
                contentAlignment = Alignment.TopStart,
            ) {
                MiniSkinContent(skin = skin, card = content)
                // Skins other than PLAIN get the full control row at the bottom; PLAIN gets the
                // compact bar at the right edge. No controls are drawn unless the pointer is over
                // the card.
                if (hovered && skin != MiniSkin.PLAIN) {
                    MiniControls(
                        skin = skin,
                        revealed = mini.isRevealed,
                        hasWord = mini.current != null,
                        controller = controller,
                        onHide = onHide,
                        onOpenSettings = onOpenSettings,
                        modifier = Modifier.align(Alignment.BottomEnd),
                    )
                } else if (hovered) {
                    PlainControls(
                        controller = controller,
                        onHide = onHide,
                        onOpenSettings = onOpenSettings,
                        modifier = Modifier.align(Alignment.CenterEnd),
                    )
                }
            }
        }
    }
}

/**
 * Shows rating buttons only after the card is revealed and a reveal button before that. Skip and
 * audio appear only when there is a word, while settings and close are always present. EASY is not
 * offered here; only the 4 key reaches it.
 */
@Composable
private fun MiniControls(
    skin: MiniSkin,
    revealed: Boolean,
    hasWord: Boolean,
    controller: MiniStudyController,
    onHide: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val fg = skin.foreground()
    Row(
        modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (hasWord) {
            if (revealed) {
                MiniButton("不认识", Color(0xFFE5484D), fg) {
                    controller.rate(ReviewRating.AGAIN)
                }
                MiniButton("模糊", Color(0xFFF5A524), fg) { controller.rate(ReviewRating.VAGUE) }
                MiniButton("认识", Color(0xFF30A46C), fg) {
                    controller.rate(ReviewRating.FAMILIAR)
                }
            } else {
                MiniButton("翻开", skin.secondary(), fg) { controller.reveal() }
            }
            MiniButton("跳过 →", skin.secondary(), fg) { controller.skip() }
            MiniButton("♪", skin.secondary(), fg) { controller.playAudio() }
        }
        MiniButton("⚙", skin.secondary(), fg) { onOpenSettings() }
        MiniButton("✕", skin.secondary(), fg) { onHide() }
    }
}

/** Compact hover bar for the plain skin. */
@Composable
private fun PlainControls(
    controller: MiniStudyController,
    onHide: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike the full row, this bar offers FAMILIAR and AGAIN ratings plus skip whether or not a
    // word is loaded, and it has no reveal button.
    val skin = MiniSkin.PLAIN
    Row(
        modifier.padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        MiniButton("✓", Color(0xFF7EE787), skin.foreground()) {
            controller.rate(ReviewRating.FAMILIAR)
        }
        MiniButton("✗", Color(0xFFFF7B72), skin.foreground()) {
            controller.rate(ReviewRating.AGAIN)
        }
        MiniButton("→", skin.secondary(), skin.foreground()) { controller.skip() }
        MiniButton("⚙", skin.secondary(), skin.foreground()) { onOpenSettings() }
        MiniButton("✕", skin.secondary(), skin.foreground()) { onHide() }
    }
}

/**
 * Renders a small text button: the label is drawn in the tint colour over an 8 percent wash of fg.
 * A 4 dp spacer follows each button, so buttons placed in a row stay apart.
 */
@Composable
private fun MiniButton(
    label: String,
    tint: Color,
    fg: Color,
    onClick: () -> Unit,
) {
    Text(
        label,
        modifier =
            Modifier
                .clip(RoundedCornerShape(4.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .background(fg.copy(alpha = 0.08f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (tint != fg) tint else fg,
        fontSize = 11.sp,
    )
    Spacer(Modifier.width(4.dp))
}

/**
 * Handles only key-down events and returns true to consume a key it acted on. Digits 1 to 4 map to
 * AGAIN, VAGUE, FAMILIAR and EASY. Arrows move to the next or previous word, and Space or Enter
 * toggles reveal.
 */
internal fun handleMiniKey(
    ev: KeyEvent,
    controller: MiniStudyController,
    onHide: () -> Unit,
    onOpenMain: () -> Unit,
): Boolean {
    if (ev.type != KeyEventType.KeyDown) return false
    // The command modifier is Meta on macOS and Ctrl elsewhere. Only O checks it; every other key
    // acts whatever modifiers are held, so Ctrl+1 still rates AGAIN.
    val cmd = if (PlatformContext.isMac) ev.isMetaPressed else ev.isCtrlPressed
    return when (ev.key) {
        Key.Spacebar, Key.Enter -> {
            controller.toggleReveal()
            true
        }
        Key.One -> {
            controller.rate(ReviewRating.AGAIN)
            true
        }
        Key.Two -> {
            controller.rate(ReviewRating.VAGUE)
            true
        }
        Key.Three -> {
            controller.rate(ReviewRating.FAMILIAR)
            true
        }
        Key.Four -> {
            controller.rate(ReviewRating.EASY)
            true
        }
        Key.DirectionRight -> {
            controller.skip()
            true
        }
        Key.DirectionLeft -> {
            controller.previous()
            true
        }
        Key.P -> {
            controller.playAudio()
            true
        }
        Key.F -> {
            controller.toggleFavorite()
            true
        }
        Key.Escape -> {
            onHide()
            true
        }
        // Plain O is not consumed; only Cmd+O or Ctrl+O opens the main window.
        Key.O -> {
            if (cmd) {
                onOpenMain()
                true
            } else {
                false
            }
        }
        else -> false
    }
}
