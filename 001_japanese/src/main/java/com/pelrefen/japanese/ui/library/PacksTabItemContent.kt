/*
 * Draws one entry of a lazy list of word packs. It reads the item at the given index and casts it
 * to a WordPack. It then wraps the pack's content in a full-width, clickable, bordered surface
 * with a small spacer below it. A click runs a remembered PackDetailClick built from the nav
 * controller and the pack.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/** Renders one word pack row: a clickable bordered card followed by a spacer. */
internal class PacksTabItemContent(
    private val items: List<Any?>,
    private val navController: NavController
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the list holds anything other than a WordPack at
        // this index.
        val pack = items[index] as WordPack
        // Keyed on both navController and pack, so the click action is rebuilt only when either of
        // them changes, not on every recomposition.
        val action = remember(navController, pack) {
            PackDetailClick(navController = navController, pack = pack)
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = action),
            shape = RoundedCornerShape(AppRadius.sm),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
            content = { remember(pack) { PackRowContent(pack) }() }
        )
        Spacer(Modifier.height(AppSpacing.sm))
    }
}
