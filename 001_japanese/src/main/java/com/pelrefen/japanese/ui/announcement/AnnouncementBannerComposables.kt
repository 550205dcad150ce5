/*
 * Draws a small close icon, 18 dp wide and tinted by secondaryText(), with a content description
 * that accessibility services can read aloud.
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun CloseAnnouncementIcon() {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "关闭这条公告",
        modifier = Modifier.size(18.dp),
        tint = secondaryText(),
    )
}
