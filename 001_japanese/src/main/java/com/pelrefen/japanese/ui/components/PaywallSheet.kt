/*
 * Shows a one-time-purchase upgrade sheet and connects it to the store service. PaywallSheet holds
 * no state of its own: it draws the trigger's icon, title and subtitle, the benefit list, the
 * price block and the action buttons, and reports purchase, restore and dismiss through callbacks.
 * ProPaywallSheet wraps it: it collects isPro, isLoading and errorMessage from
 * AppContainer.instance.storeService, sends purchase and restore taps to that service, and calls
 * onDismiss when the user becomes Pro while the sheet is open.
 * PromotionConfig.isLifetimeSaleActive() picks either the sale price layout or the plain one.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.config.PromotionConfig
import com.pelrefen.japanese.domain.model.ProFeature
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Draws the sheet from its parameters alone, so the caller owns loading and error state. Purchase
 * and restore results come back only as new isLoading or errorMessage values, not as return
 * values.
 */
@Composable
fun PaywallSheet(
    trigger: PaywallTrigger = PaywallTrigger.ProFeatureHint,
    onPurchase: () -> Unit,
    onRestore: () -> Unit,
    onDismiss: () -> Unit,
    isLoading: Boolean = false,
    errorMessage: String? = null,
) {
    // The sale flag is read again on every recomposition. displayPrice is "¥39" during the sale
    // and "¥98" otherwise, and it feeds both the price text and the purchase button label, which
    // keeps the two in agreement.
    val isPromotionVisible = PromotionConfig.isLifetimeSaleActive()
    val displayPrice = if (isPromotionVisible) "¥39" else "¥98"

    // verticalScroll lets the whole sheet scroll when its content is taller than the space it is
    // given.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = AppSpacing.xxl),
    ) {
        // The close icon sits at the end edge and calls the same onDismiss as the bottom text
        // button.
        Box(
            Modifier.fillMaxWidth().padding(top = AppSpacing.md, end = AppSpacing.base),
            contentAlignment = Alignment.CenterEnd,
        ) {
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
        }

        Column(
            Modifier.padding(horizontal = AppSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An 80dp tinted circle holds a 44dp icon taken from the trigger, so each trigger gets
            // its own header image.
            Box(
                Modifier.size(80.dp).clip(CircleShape).background(AppColors.primaryLight),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    trigger.icon,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = AppColors.primary,
                )
            }

            Spacer(Modifier.height(AppSpacing.lg))
            Text(
                trigger.title,
                style = AppFont.title.copy(fontSize = 22.sp),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(AppSpacing.sm))
            Text(
                trigger.subtitle,
                style = AppFont.body.copy(fontSize = 14.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(AppSpacing.xl))
            // The benefit list is each locked feature's displayName followed by one fixed extra
            // line. With three locked features, for example, four rows are drawn.
            val benefits = ProFeature.lockedFeatures.map { it.displayName } +
                "未来新功能全部免费解锁"
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(AppRadius.md))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(AppSpacing.base),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                // Draws one check-marked row per entry, in list order.
                for (benefit in benefits) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = AppColors.success,
                        )
                        Spacer(Modifier.width(AppSpacing.md))
                        Text(
                            benefit,
                            style = AppFont.body.copy(fontSize = 15.sp),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }

            Spacer(Modifier.height(AppSpacing.xl))
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The sale branch shows a gradient badge, the struck-through regular price beside
                // displayPrice, and a caption. The else branch shows only displayPrice, which is
                // "¥98" there.
                if (isPromotionVisible) {
                    Surface(
                        shape = RoundedCornerShape(AppRadius.full),
                        color = Color.Transparent,
                        modifier = Modifier.padding(bottom = AppSpacing.xs),
                    ) {
                        Box(
                            Modifier
                                .background(
                                    Brush.linearGradient(
                                        listOf(AppColors.gradientEnd, AppColors.gradientMid, AppColors.gradientStart),
                                    ),
                                    RoundedCornerShape(AppRadius.full),
                                )
                                .padding(horizontal = AppSpacing.md, vertical = AppSpacing.xxs),
                        ) {
                            Text(
                                PromotionConfig.lifetimeSaleBadge,
                                style = AppFont.caption.copy(
                                    fontWeight = FontWeight.ExtraBold,
                                    fontSize = 12.sp,
                                ),
                                color = Color.White,
                            )
                        }
                    }
                    // Bottom alignment plus the 6dp bottom padding on the 20sp old price brings it
                    // down near the baseline of the 36sp price beside it.
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // This regular price is a literal here, so it does not follow
                        // displayPrice, which holds the sale price in this branch.
                        Text(
                            "¥98",
                            style = AppFont.body.copy(
                                fontSize = 20.sp,
                                color = AppColors.textPlaceholder,
                                textDecoration = TextDecoration.LineThrough,
                            ),
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                        Spacer(Modifier.width(AppSpacing.sm))
                        Text(
                            displayPrice,
                            style = AppFont.title.copy(fontSize = 36.sp, color = AppColors.primary),
                        )
                    }
                    Text(
                        "一次买断，永久使用 · 限时优惠",
                        style = AppFont.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text(
                        displayPrice,
                        style = AppFont.title.copy(fontSize = 36.sp, color = AppColors.primary),
                    )
                    Text(
                        "一次买断，永久使用",
                        style = AppFont.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            Spacer(Modifier.height(AppSpacing.xl))
            // While loading, the label switches to the processing text. Otherwise it includes the
            // price, for example "立即解锁 ¥39" during the sale.
            val buttonText = if (isLoading) "处理中..." else "立即解锁 $displayPrice"

            // Turning the button off while isLoading is true stops onPurchase from firing again
            // until the service reports it has finished.
            GradientButton(
                text = buttonText,
                onClick = onPurchase,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                contentPadding = PaddingValues(vertical = 15.dp),
            )

            Spacer(Modifier.height(AppSpacing.md))
            // Restore shares the same isLoading flag as purchase, so neither action can start
            // while the other is running.
            TextButton(
                onClick = onRestore,
                enabled = !isLoading,
            ) {
                Text("恢复购买", style = AppFont.body)
            }

            // isNullOrBlank hides the message when it is null, empty or only whitespace, so a
            // cleared error takes up no space.
            if (!errorMessage.isNullOrBlank()) {
                Spacer(Modifier.height(AppSpacing.xs))
                Text(
                    errorMessage,
                    style = AppFont.caption,
                    color = AppColors.rateAgain,
                    textAlign = TextAlign.Center,
                )
            }

            // This dismiss button does not depend on isLoading, so the user can always leave the
            // sheet.
            TextButton(onClick = onDismiss) {
                Text(
                    "稍后再说",
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Connects PaywallSheet to the shared store service and closes the sheet after a successful
 * upgrade.
 */
@Composable
fun ProPaywallSheet(
    trigger: PaywallTrigger = PaywallTrigger.ProFeatureHint,
    onDismiss: () -> Unit,
) {
    val context: PlatformContext = LocalPlatformContext.current
    val app = AppContainer.instance
    // Each collected value recomposes this function when the service emits, and the new value then
    // flows down into PaywallSheet.
    val isPro by app.storeService.isPro.collectAsState()
    val isLoading by app.storeService.isLoading.collectAsState()
    val errorMessage by app.storeService.errorMessage.collectAsState()
    // Close automatically once a purchase or restore turns the user into Pro
    val proWhenOpened = remember { isPro }
    // proWhenOpened holds isPro from the first composition, and this effect reruns each time isPro
    // changes. Traced: opened with false, a purchase sets true, and true && !false calls
    // onDismiss. Opened with true, the check stays false, so a user who is already Pro is never
    // dismissed automatically.
    LaunchedEffect(isPro) {
        if (isPro && !proWhenOpened) {
            onDismiss()
        }
    }

    // The purchase and restore lambdas only start work in the service. Their outcome reaches the
    // sheet through the isPro, isLoading and errorMessage values collected above.
    PaywallSheet(
        trigger = trigger,
        onPurchase = { app.storeService.launchPurchaseFlow() },
        onRestore = { app.storeService.restorePurchases() },
        onDismiss = onDismiss,
        isLoading = isLoading,
        errorMessage = errorMessage,
    )
}
