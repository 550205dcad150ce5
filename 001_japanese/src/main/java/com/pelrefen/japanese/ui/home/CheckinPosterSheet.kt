/*
 * The home's check-in poster: a scenic poster (one of the eight CheckinTemplate photos) with the
 * day's streak and counts, inside ShareCardSheet (save / share), and the template row under it.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelrefen.japanese.platform.checkinPhotoPainter
import com.pelrefen.japanese.ui.components.CheckinScene
import com.pelrefen.japanese.ui.components.CheckinTemplate
import com.pelrefen.japanese.ui.components.ContentTypeAt
import com.pelrefen.japanese.ui.components.KeyAt
import com.pelrefen.japanese.ui.components.NoItemKey
import com.pelrefen.japanese.ui.components.ShareCardBrandFooter
import com.pelrefen.japanese.ui.components.ShareCardSheet
import com.pelrefen.japanese.ui.components.TemplateItem
import java.time.LocalDate

/** 打卡海报：风景模板任选，保存 / 分享走 [ShareCardSheet]。 */
@Composable
internal fun CheckinPosterSheet(state: HomeUiState, onClose: () -> Unit) {
    // The template list is remembered once, and the LazyRow indexes into it below.
    val templates = remember { CheckinTemplate.entries.toList() }
    // The selection starts at the GENERIC scene's default template. It is reset each time the
    // sheet enters composition.
    val selected = remember { mutableStateOf(CheckinScene.GENERIC.defaultTemplate) }
    // The row's item content is remembered with the list and the same selected state, so a tap on
    // a template updates the state the poster reads.
    val templateItem = remember(templates) { TemplateItem(templates, selected) }
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(16.dp), modifier = Modifier.widthIn(max = 420.dp)) {
            Column {
                // weight with fill = false lets the share sheet shrink, but not grow, inside the
                // bounded dialog, so the template row below stays on screen.
                Box(Modifier.weight(1f, fill = false)) {
                    ShareCardSheet(title = "分享打卡", fileName = "checkin", onClose = onClose) {
                        // Reading selected.value here means that choosing a new template
                        // recomposes the poster.
                        CheckinPoster(selected.value, state)
                    }
                }
                LazyRow(
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are keyed by enum name, which is unique for each template, and share
                    // one content type.
                    items(
                        templates.size,
                        key = KeyAt(CheckinTemplate::name, templates),
                        contentType = ContentTypeAt(NoItemKey, templates),
                    ) { index -> templateItem(this, index) }
                }
            }
        }
    }
}

/** 海报本体：模板照片（缺图时用底色）+ 日期、连胜、今日数量。 */
@Composable
private fun CheckinPoster(template: CheckinTemplate, state: HomeUiState) {
    // The poster has a fixed 300 by 400 dp size. The fallback colour fills the box and shows
    // wherever no photo painter is available.
    Box(
        Modifier.size(300.dp, 400.dp).clip(RoundedCornerShape(12.dp)).background(Color(template.fallbackColor)),
    ) {
        // The photo is drawn only when checkinPhotoPainter returns a painter, and it is cropped to
        // fill the box.
        checkinPhotoPainter(template.photo)?.let {
            Image(it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
        }
        // The gradient runs from clear at the top to 72% black at the bottom, so the white text
        // anchored bottom-left stays legible over any photo.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f))),
            ),
        )
        Column(Modifier.align(androidx.compose.ui.Alignment.BottomStart).padding(20.dp)) {
            // The date is the device's current date at composition, in ISO year-month-day form.
            Text(LocalDate.now().toString(), color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            // The streak is drawn in the template's accent colour, so it changes with the chosen
            // template.
            Text(
                "连续学习 ${state.currentStreak} 天",
                color = Color(template.accentColor),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            // Both counts come from the home state passed in.
            Text("今日新学 ${state.wordsLearned} · 复习 ${state.wordsReviewed}", color = Color.White, fontSize = 14.sp)
            Spacer(Modifier.height(14.dp))
            ShareCardBrandFooter()
        }
    }
}
