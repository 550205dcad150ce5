/*
 * Shows a one-screen setup form where the user picks a JLPT level and a daily word target, then
 * reports the choice to the caller. One composable keeps both choices in remembered local state
 * and rebuilds the level cards and target chips from that state on every recomposition. Nothing
 * leaves the form until one of the two bottom buttons is pressed. Confirm passes the level's code
 * string and the chosen integer. Skip calls onSkip with no values, so any default settings must
 * come from the caller.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.domain.model.rememberLevelWordCount
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Both callbacks are only called from button clicks. Changing a card or chip only updates local
 * state and causes a redraw.
 */
@Composable
fun SetupGuideSheet(onConfirm: (level: String, dailyTarget: Int) -> Unit, onSkip: () -> Unit) {
    // The form starts with N5 and 20 selected. Plain remember keeps the picks across
    // recompositions but not across a configuration change, so rotating the screen resets them.
    var selectedLevel by remember { mutableStateOf(JLPTLevel.N5) }
    var selectedTarget by remember { mutableIntStateOf(20) }
    // The starting target of 20 must appear in this list, or no chip would be highlighted at
    // first, even though 20 would still be sent on confirm.
    val targetOptions = listOf(10, 20, 30, 50)
    // verticalScroll comes before padding, so the side and bottom padding scroll along with the
    // content. The column can grow taller than the screen as level cards are added.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = AppSpacing.xl).padding(bottom = AppSpacing.xxxl),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(AppSpacing.sm))
        // A small fixed 36×4 bar in the outline colour. It only draws and has no click handling.
        Box(Modifier.width(36.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(MaterialTheme.colorScheme.outline))
        Spacer(Modifier.height(AppSpacing.xl))
        Icon(imageVector = Icons.Filled.AutoAwesome, contentDescription = null, modifier = Modifier.size(36.dp), tint = AppColors.primary)
        Spacer(Modifier.height(AppSpacing.md))
        Text(text = "快速设置", color = MaterialTheme.colorScheme.onSurface, style = AppFont.title.copy(fontSize = 22.sp))
        Spacer(Modifier.height(AppSpacing.sm))
        Text(text = "选择你的学习目标，我们将为你定制学习计划", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = AppFont.body.copy(fontSize = 14.sp))
        Spacer(Modifier.height(AppSpacing.xl))
        Text(text = "选择 JLPT 等级", modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurface, style = AppFont.heading.copy(fontSize = 15.sp))
        Spacer(Modifier.height(AppSpacing.md))
        // Adds one card per JLPTLevel entry, in declaration order. A new enum entry gets a card
        // here without changes to this file.
        for (level in JLPTLevel.entries) {
            val isSelected = level == selectedLevel
            // clickable comes after the bottom padding, so the gap between cards does not respond
            // to taps. Only the card area selects its level.
            Surface(modifier = Modifier.fillMaxWidth().padding(bottom = AppSpacing.sm).clickable { selectedLevel = level },
                shape = RoundedCornerShape(AppRadius.sm), color = if (isSelected) AppColors.primaryLight else MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, if (isSelected) AppColors.primary else MaterialTheme.colorScheme.outline)) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base, vertical = AppSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                    // The badge prints the level code in white over the level's own colour. That
                    // colour must contrast with white for the text to be readable.
                    Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(level.color), contentAlignment = Alignment.Center) { Text(text = level.code, style = AppFont.heading.copy(color = Color.White, fontSize = 13.sp)) }
                    Spacer(Modifier.width(AppSpacing.md))
                    // The caption joins the level subtitle and the value from
                    // rememberLevelWordCount with a middle dot and adds the 词 suffix.
                    Column(Modifier.weight(1f)) { Text(text = level.code, color = MaterialTheme.colorScheme.onSurface, style = AppFont.heading.copy(fontSize = 15.sp)); Text(text = "${level.subtitle} · ${rememberLevelWordCount(level)}词", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption) }
                    // An unselected card draws an empty 22dp ring in place of the check icon. Both
                    // take the same space, so the text column keeps its width when the selection
                    // changes.
                    if (isSelected) Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = AppColors.primary)
                    else Box(Modifier.size(22.dp).border(1.5.dp, MaterialTheme.colorScheme.outline, CircleShape))
                }
            }
        }
        Spacer(Modifier.height(AppSpacing.xl))
        Text(text = "每日学习目标", modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurface, style = AppFont.heading.copy(fontSize = 15.sp))
        Spacer(Modifier.height(AppSpacing.md))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.Top) {
            // Each chip has weight 1f, so the four options split the row width equally. A selected
            // chip is filled with the primary colour and its number and unit turn white, with the
            // unit at 80% opacity.
            for (target in targetOptions) { val isSelected = target == selectedTarget; Surface(modifier = Modifier.weight(1f).clickable { selectedTarget = target }, shape = RoundedCornerShape(AppRadius.sm), color = if (isSelected) AppColors.primary else MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, if (isSelected) AppColors.primary else MaterialTheme.colorScheme.outline)) { Column(modifier = Modifier.padding(vertical = AppSpacing.md), horizontalAlignment = Alignment.CenterHorizontally) { Text(text = target.toString(), style = AppFont.heading.copy(color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)); Text(text = "词/天", style = AppFont.caption.copy(color = if (isSelected) Color.White.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant)) } } }
        }
        Spacer(Modifier.height(AppSpacing.xxl))
        // The caller gets the level's code, not the enum. Untouched, the form sends N5's code with
        // 20.
        GradientButton(text = "开始学习", onClick = { onConfirm(selectedLevel.code, selectedTarget) }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 15.dp))
        Spacer(Modifier.height(AppSpacing.md))
        // onSkip is passed straight through, so any level or target picked on this screen is
        // dropped.
        TextButton(onClick = onSkip) { Text(text = "跳过，使用默认设置", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.label) }
    }
}
