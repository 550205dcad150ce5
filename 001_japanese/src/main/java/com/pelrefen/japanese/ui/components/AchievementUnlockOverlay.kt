/*
 * Shows a full-screen dimmed overlay for an unlocked achievement: a badge that springs into view,
 * text and a button that fade in, and looping emoji confetti behind them. AchievementUnlockOverlay
 * flips a local visible flag once, on its first composition. That flag drives two animated floats:
 * one scales the badge rings, and the other sets the alpha of the texts and the button. Tapping
 * the backdrop or the button calls onDismiss, while taps on the card are swallowed. ConfettiEffect
 * builds 25 random particles once, and each runs its own infinite transition.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.domain.model.UserAchievement
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlin.random.Random

@Composable
fun AchievementUnlockOverlay(
    achievement: UserAchievement,
    onDismiss: () -> Unit
) {
    // Starting at false means the first frame draws the start values (scale 0.3, alpha 0), so
    // setting it to true gives both animations a change of target to run toward.
    var visible by remember { mutableStateOf(false) }

    // Keyed on Unit, so the effect runs once each time the overlay enters composition; later
    // recompositions, even with a different achievement, do not replay the entrance.
    LaunchedEffect(Unit) {
        visible = true
    }

    // A medium-bouncy spring overshoots past 1 before settling, which makes the badge pop; low
    // stiffness slows that overshoot down.
    val iconScale by animateFloatAsState(
        targetValue = if (visible) 1f else 0.3f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "iconScale"
    )

    // Waits 400 ms and then fades over 500 ms, so the text is fully opaque about 900 ms after
    // entry, once the badge has mostly grown.
    val textAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(500, delayMillis = 400),
        label = "textAlpha"
    )

    // With indication set to null, a tap anywhere on the dim area dismisses without a ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onDismiss
            ),
        contentAlignment = Alignment.Center
    ) {
        // Drawn as the first child of the Box, so the confetti sits beneath the card.
        ConfettiEffect()

        Column(
            modifier = Modifier
                .padding(horizontal = AppSpacing.xxl)
                // Consumes clicks on the card so they don't reach the dismissing backdrop
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = {}
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Converted once and shared by all three rings, which differ only in their alpha.
                val color = Color(achievement.type.color)
                // Scale is a draw-time transform and does not change layout size, so the rings
                // overflow the 120 dp parent visually. At full scale this ring is 168 dp, the
                // middle one 120 dp and the inner one 72 dp; at the start scale of 0.3 they are
                // 50.4, 36 and 21.6 dp.
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .scale(iconScale * 1.4f)
                        .clip(CircleShape)
                        .background(color.copy(alpha = 0.1f))
                )
                Box(
                    modifier = Modifier
                        .size(100.dp)
                        .scale(iconScale * 1.2f)
                        .clip(CircleShape)
                        .background(color.copy(alpha = 0.2f))
                )
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .scale(iconScale)
                        .clip(CircleShape)
                        .background(color.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center
                ) {
                    // This glyph is scaled together with the inner circle, because the scale
                    // applies to the circle's content too.
                    Text(
                        text = "\uD83C\uDFC6",
                        fontSize = 36.sp
                    )
                }
            }

            Spacer(Modifier.height(AppSpacing.xl))

            // A graphicsLayer alpha fades the text at draw time, with no relayout while textAlpha
            // changes.
            Text(
                text = "成就解锁！",
                style = AppFont.title.copy(
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                ),
                modifier = Modifier.graphicsLayer(alpha = textAlpha)
            )

            Spacer(Modifier.height(AppSpacing.md))

            Text(
                text = achievement.type.displayName,
                style = AppFont.heading.copy(
                    color = Color(achievement.type.color),
                    fontSize = 20.sp
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.graphicsLayer(alpha = textAlpha)
            )

            Spacer(Modifier.height(AppSpacing.sm))

            Text(
                text = achievement.type.description,
                style = AppFont.body.copy(
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 14.sp
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.graphicsLayer(alpha = textAlpha)
            )

            Spacer(Modifier.height(AppSpacing.xxl))

            // graphicsLayer alpha only affects drawing, so the button takes taps even while it is
            // still faded out.
            GradientButton(
                text = "太棒了！",
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .graphicsLayer(alpha = textAlpha),
                contentPadding = PaddingValues(vertical = 13.dp)
            )
        }
    }
}

@Composable
private fun ConfettiEffect() {
    // remember keeps the random particles stable across recompositions. The range 0..24 is
    // inclusive, which gives 25 particles, each with a speed of 1500–3499 ms and a delay of 0–499
    // ms.
    val confettiParticles = remember {
        val emojis = listOf("🎉", "✨", "🌟", "💫", "🎊", "⭐")
        (0..24).map {
            ConfettiParticle(
                emoji = emojis[Random.nextInt(emojis.size)],
                startX = Random.nextFloat(),
                speed = 1500 + Random.nextInt(2000),
                delay = Random.nextInt(500)
            )
        }
    }

    // Each particle calls composables at a fixed position in this loop, so its transition state
    // stays tied to that particle, because the remembered list never changes.
    confettiParticles.forEach { particle ->
        val infiniteTransition = rememberInfiniteTransition(label = "confetti")
        // The particle falls linearly from −50 to 800 px, starting after particle.delay, and then
        // jumps back to the top because of Restart.
        val offsetY by infiniteTransition.animateFloat(
            initialValue = -50f,
            targetValue = 800f,
            animationSpec = infiniteRepeatable(
                animation = tween(particle.speed, delayMillis = particle.delay, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "confettiY"
        )
        // Sways 30 px to one side and back, once a second each way; the side is chosen at random.
        val offsetX by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = remember { if (Random.nextBoolean()) 30f else -30f },
            animationSpec = infiniteRepeatable(
                animation = tween(1000, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "confettiX"
        )

        // startX lies in [0, 1) and maps to a horizontal shift of −200 to 200 px from the top-left
        // corner. For example, 0.75 gives 0.75 × 400 − 200 = 100 px, and the sway is added on top
        // of that.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    translationX = offsetX + (particle.startX * 400 - 200),
                    translationY = offsetY,
                    alpha = 0.8f
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // All particles share this font size; the 0.8 layer alpha makes them slightly
            // see-through.
            Text(text = particle.emoji, fontSize = 18.sp)
        }
    }
}

/** Holds one confetti emoji's horizontal start, fall speed and stagger delay. */
private data class ConfettiParticle(
    val emoji: String,
    val startX: Float,   // 横向位置
    val speed: Int,      // 下落速度
    val delay: Int,      // 错峰延迟
)
