/*
 * Renders one entry of a lazy list of check-in templates as a fixed-size tile, picked from items
 * by index. The selection lives in a MutableState shared with the caller. Each tile compares its
 * template with that state to decide whether to draw a border. A click writes the tile's template
 * back through SelectTemplateClick, so every tile that reads the state recomposes.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.platform.checkinPhotoPainter
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont

internal class TemplateItem(
    private val items: List<CheckinTemplate>,
    private val selectedTemplate: MutableState<CheckinTemplate>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the list's item count must
        // match items.size.
        val template = items[index]
        // The check uses equals, so any template equal to the selected one also gets the border.
        val isSelected = template == selectedTemplate.value
        // Layers from bottom to top are the fallback colour, the photo, the gradient and the name.
        // BottomCenter alignment pins the gradient and the name to the tile's base. The click
        // handler is remembered per state and template, so it is rebuilt only when one of them
        // changes.
        Box(
            contentAlignment = Alignment.BottomCenter,
            modifier = Modifier
                .width(68.dp)
                .height(112.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(template.fallbackColor))
                .then(if (isSelected) Modifier.border(2.dp, AppColors.primary, RoundedCornerShape(8.dp)) else Modifier)
                .clickable(onClick = remember(selectedTemplate, template) { SelectTemplateClick(template, selectedTemplate) })
        ) {
            // When no painter is returned for the photo, only the fallback background colour
            // shows.
            checkinPhotoPainter(template.photo)?.let { painter ->
                Image(
                    painter = painter,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize()
                )
            }
            // A 40 dp strip that fades from transparent to 72% black keeps the white caption
            // readable over bright photos.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f))))
            )
            // White 10 sp text sits 6 dp above the bottom edge, over the gradient.
            Text(
                text = template.displayName,
                style = AppFont.caption.copy(color = Color.White, fontSize = 10.sp),
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }
    }
}
