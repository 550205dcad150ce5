/*
 * Supplies a title in the heading style and a described back-arrow icon, both private, for an
 * announcement screen header.
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelrefen.japanese.ui.theme.AppFont

@Composable
private fun AnnouncementTitle() {
    Text("公告", style = AppFont.heading)
}

@Composable
private fun AnnouncementBackIcon() {
    // The auto-mirrored arrow flips direction in right-to-left layouts.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
    )
}
