/*
 * Shows a centered screen for a locked feature, with an upgrade button and a back button. Tapping
 * upgrade sets a local flag that opens the Pro paywall in a modal bottom sheet. That flag is the
 * only state. Both the sheet's dismiss request and the paywall's own dismiss callback clear it,
 * which removes the sheet. Back goes to the caller's onBack.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
fun ProRequiredScreen(onBack: () -> Unit) {
    // This is plain remember, not rememberSaveable, so the flag resets to false whenever this
    // composition is recreated.
    var showPaywall by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AppSpacing.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription marks the lock as decorative; the title text below carries the
        // meaning for accessibility.
        Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(48.dp), tint = AppColors.warning)
        Spacer(Modifier.height(AppSpacing.lg))
        Text("此功能需要 Pro", color = MaterialTheme.colorScheme.onSurface, style = AppFont.title)
        Spacer(Modifier.height(AppSpacing.sm))
        Text(
            "升级 Pro 解锁进阶训练",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = AppFont.body,
        )
        Spacer(Modifier.height(AppSpacing.xl))
        GradientButton(text = "升级 Pro", onClick = { showPaywall = true })
        Spacer(Modifier.height(AppSpacing.sm))
        TextButton(onClick = onBack) { Text("返回") }
    }

    // The sheet is only composed while the flag is true, so clearing the flag is what closes it.
    if (showPaywall) {
        ModalBottomSheet(
            onDismissRequest = { showPaywall = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // The paywall gets the same reset as onDismissRequest, so closing from inside the
            // sheet and swiping it away end in the same state.
            ProPaywallSheet(onDismiss = { showPaywall = false })
        }
    }
}
