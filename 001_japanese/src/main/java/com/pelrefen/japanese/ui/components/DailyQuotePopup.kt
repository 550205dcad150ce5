/*
 * Shows a full-screen modal card with one Japanese saying, chosen by the day of the year, over a
 * dimmed backdrop, and lets the user export that card. DailyQuotePopup picks an entry from
 * defaultQuotes and draws it on a starry gradient inside ShareExportEnvironment. That box is
 * registered as the capture target of a capture controller. The export button asks the same
 * controller for a bitmap and hands it to the app actions to save and share, or shares plain text
 * when no bitmap comes back. Tapping the backdrop or the close icon calls onDismiss, while taps on
 * the card itself are swallowed.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.ui.platform.captureTarget
import com.pelrefen.japanese.ui.platform.rememberCaptureController
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import java.time.LocalDate
import kotlin.random.Random

/**
 * Fixed pool of quotes, each holding the Japanese text, its kana reading, a Chinese translation
 * and a source, in the order the card reads them. The list must stay non-empty because the popup
 * indexes it with a modulo of its size.
 */
private val defaultQuotes = listOf(
    DailyQuote("千里の道も一歩から", "せんりのみちもいっぽから", "千里之行，始于足下", "日本谚语"),
    DailyQuote("継続は力なり", "けいぞくはちからなり", "坚持就是力量", "日本谚语"),
    DailyQuote("七転び八起き", "ななころびやおき", "七次跌倒八次站起", "日本谚语"),
    DailyQuote("石の上にも三年", "いしのうえにもさんねん", "在石头上也要坐三年（持之以恒）", "日本谚语"),
    DailyQuote("急がば回れ", "いそがばまわれ", "欲速则不达", "日本谚语"),
    DailyQuote("初心忘るべからず", "しょしんわするべからず", "不忘初心", "世阿弥"),
    DailyQuote("塵も積もれば山となる", "ちりもつもればやまとなる", "积少成多", "日本谚语")
)

@Composable
fun DailyQuotePopup(onDismiss: () -> Unit) {
    val platformContext = LocalPlatformContext.current
    // The quote is chosen once per composition of the popup and kept by a keyless remember, so a
    // popup left open across midnight keeps the quote it opened with.
    val quote = remember {
        val dayOfYear = LocalDate.now().dayOfYear
        // dayOfYear runs from 1 to 366, so with seven quotes day 10 gives 10 % 7 = 3, the fourth
        // entry, and the sequence repeats every seven days.
        defaultQuotes[dayOfYear % defaultQuotes.size]
    }

    // 配色
    val purple = Color(0xFFA78BFA)
    val lightPurple = Color(0xFFC4B5FD)
    val darkBg = Color(0xFF0B1026)


    // The controller links the capture target below with the export button, which can only get an
    // image of what captureTarget has marked.
    val captureController = rememberCaptureController()
    val coroutineScope = rememberCoroutineScope()
    // This is the same scope as coroutineScope under another name, and captureThen runs its work
    // in it, so that work is tied to this popup's composition.
    val shareScope = coroutineScope   // 共享给导出按钮
    val actions = AppContainer.instance.actions

    // Full-screen scrim that dismisses on any tap outside the card, with indication set to null so
    // the tap shows no ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The no-op clickable consumes taps on the card so they never reach the scrim behind it
        // and close the popup. Its lambda is remembered so the same instance is passed on every
        // recomposition.
        Surface(
            modifier = Modifier
                .padding(horizontal = AppSpacing.xxl)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = remember { {} }),
            shape = RoundedCornerShape(24.dp),
            shadowElevation = 20.dp
        ) {
            // Creates 25 stars, each a triple of x fraction, y fraction and alpha, with alpha from
            // 0.1 up to 0.7. They are remembered so the stars keep their places across
            // recompositions.
            val stars = remember { List(25) { 
                Triple(Random.nextFloat(), Random.nextFloat(), Random.nextFloat() * 0.6f + 0.1f) 
            } }

            // Fixed 350 by 520 dp frame. The close and export buttons align to its edges and are
            // siblings of ShareExportEnvironment, not children of the captured box.
            Box(modifier = Modifier.size(350.dp, 520.dp)) {
                // 分享导出环境
                ShareExportEnvironment {
                    // captureTarget comes before the gradient, the star drawing and the padding in
                    // the modifier chain.
                    Box(
                        modifier = Modifier.fillMaxSize()
                                    .captureTarget(captureController)
                                    .background(Brush.verticalGradient(listOf(darkBg, Color(0xFF151540))))
                                    .drawBehind {
                                        // Each factor scales to the box size, so x 0.5 on a 700 px
                                        // wide box places the star at 350 px. The radius is picked
                                        // anew on every draw pass, between 0.5 and 2.5 px.
                                        stars.forEach { (xFactor, yFactor, alpha) ->
                                            drawCircle(
                                                color = Color.White.copy(alpha = alpha),
                                                radius = Random.nextFloat() * 2f + 0.5f,
                                                center = Offset(xFactor * size.width, yFactor * size.height)
                                            )
                                        }
                                    }
                                    .padding(AppSpacing.xl),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The top padding pushes the text down from the top edge of the frame,
                        // where the close button sits.
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.xxl),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Header label whose wide letter spacing adds to the spaces already in
                            // the string.
                            Text(
                                text = "✦  今 日 金 句  ✦",
                                style = AppFont.caption.copy(
                                    color = lightPurple,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    letterSpacing = 4.sp
                                )
                            )

                            Spacer(modifier = Modifier.height(AppSpacing.xxl))

                            // The opening bracket is drawn as its own thin, translucent line above
                            // the quote rather than inline with it.
                            Text(
                                text = "「",
                                style = AppFont.jpTitle.copy(
                                    color = purple.copy(alpha = 0.6f),
                                    fontSize = 36.sp,
                                    fontWeight = FontWeight.Thin
                                )
                            )
                            Text(
                                text = quote.japanese,
                                style = AppFont.jpTitle.copy(
                                    color = Color.White,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.SemiBold
                                ),
                                textAlign = TextAlign.Center
                            )
                            // The closing bracket mirrors the opening one on its own line below
                            // the quote.
                            Text(
                                text = "」",
                                style = AppFont.jpTitle.copy(
                                    color = purple.copy(alpha = 0.6f),
                                    fontSize = 36.sp,
                                    fontWeight = FontWeight.Thin
                                )
                            )

                            Spacer(modifier = Modifier.height(AppSpacing.sm))

                            // The kana reading sits under the quote, dimmed so it reads as
                            // secondary.
                            Text(
                                text = quote.kana,
                                style = AppFont.body.copy(
                                    color = lightPurple.copy(alpha = 0.7f),
                                    fontSize = 14.sp
                                ),
                                textAlign = TextAlign.Center
                            )

                            Spacer(modifier = Modifier.height(AppSpacing.lg))

                            // A 36 by 2 dp rounded bar separates the reading from the translation.
                            Box(
                                modifier = Modifier
                                    .width(36.dp)
                                    .height(2.dp)
                                    .clip(RoundedCornerShape(1.dp))
                                    .background(purple.copy(alpha = 0.35f))
                            )

                            Spacer(modifier = Modifier.height(AppSpacing.lg))

                            Text(
                                text = quote.chinese,
                                style = AppFont.body.copy(
                                    color = Color.White,
                                    fontSize = 16.sp
                                ),
                                textAlign = TextAlign.Center
                            )

                            // The source line and its spacer appear only when the source has
                            // visible characters, so a blank or whitespace-only source leaves no
                            // gap.
                            if (quote.source.isNotBlank()) {
                                Spacer(modifier = Modifier.height(AppSpacing.md))
                                Text(
                                    text = "— ${quote.source}",
                                    style = AppFont.caption.copy(
                                        color = lightPurple.copy(alpha = 0.6f),
                                        fontSize = 12.sp
                                    )
                                )
                            }
                        }
                    }
                }

                // 关闭按钮
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(AppSpacing.md)
                ) {
                    // The white tint keeps the icon visible against the dark gradient.
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = "关闭",
                        tint = Color.White
                    )
                }

// 底部导出按钮
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = AppSpacing.xl)
                ) {
                    // Tapping captures the marked box asynchronously in shareScope and then either
                    // exports the image or falls back to text.
                    Button(
                        onClick = {
                            captureController.captureThen(shareScope) { bitmap ->
                                if (bitmap != null) {
                                    // The millisecond timestamp keeps file names distinct between
                                    // exports.
                                    val fileName = "daily_quote_${System.currentTimeMillis()}.png"
                                    // Saves to the gallery first, then shares the same bitmap
                                    // under the same file name.
                                    actions.saveImageToGallery(bitmap, fileName)
                                    actions.shareImage(bitmap, fileName)
                                } else {
                                    // Fallback when capture yields no bitmap: the four fields are
                                    // joined by newlines, and the source is prefixed with a dash
                                    // as on the card.
                                    val text = "${quote.japanese}\n${quote.kana}\n${quote.chinese}\n— ${quote.source}"
                                    actions.shareText(text, "分享金句")
                                }
                            }
                        },
                        shape = RoundedCornerShape(AppRadius.full),
                        colors = ButtonDefaults.buttonColors(containerColor = purple),
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp)
                    ) {
                        // The null contentDescription marks the icon as decorative, so
                        // accessibility services read only the text label.
                        Icon(Icons.Outlined.FileDownload, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("导出", style = AppFont.caption.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
                    }
                }

            }
        }
    }
}
