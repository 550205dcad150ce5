/*
 * Renders one expandable scene phrase category whose open state and level cap are MutableState
 * values owned by the caller, so a tap here recomposes the caller's whole list. When open, its
 * lessons come ordered through ScenePhraseLevelFilter, each row reads card progress from the view
 * model and tapping a row navigates to that lesson's practice route.
 */
package com.pelrefen.japanese.ui.scenephrase

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.ScenePhraseCategory
import com.pelrefen.japanese.domain.model.ScenePhraseLevelFilter
import com.pelrefen.japanese.ui.navigation.Screen
import java.time.LocalDateTime

// Content of one scene phrase category card: its title row, which toggles the category open
// or closed, and the lesson rows with their progress counts when it is open.
@Composable
private fun ColumnScope.CategoryCard(
    category: ScenePhraseCategory,
    expanded: MutableState<Set<String>>,
    levelCap: MutableState<Int>,
    nav: NavController,
    vm: ScenePhraseViewModel,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "${category.title} · ${category.cardCount} 句 ${if (category.id in expanded.value) "收起" else "展开"}",
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // A new Set is assigned rather than the old one changed, so the MutableState
                    // sees a new value and recomposes. For example, {"a"} becomes {"a", "b"} on a
                    // tap of "b" and returns to {"a"} on the next tap.
                    expanded.value = if (category.id in expanded.value) {
                        expanded.value - category.id
                    } else {
                        expanded.value + category.id
                    }
                }
                .padding(vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        if (category.id in expanded.value) {
            // Which lessons appear and in what order under the current cap is decided by
            // ScenePhraseLevelFilter.ordered, not here.
            ScenePhraseLevelFilter.ordered(category.lessons, levelCap.value).forEach { lesson ->
                val scored = lesson.cards.mapNotNull { vm.progress[it.uid] }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { nav.navigate(Screen.ScenePhrasePractice.createRoute(lesson.id)) }
                        .padding(vertical = 10.dp),
                ) {
                    // The suffix is added only for lessons that isAbove reports as past the cap.
                    val priority =
                        if (ScenePhraseLevelFilter.isAbove(lesson, levelCap.value)) " · 偏难" else ""
                    Text("${lesson.title} · N${lesson.level}$priority")
                    // scored holds only cards with a progress entry, so cards without one count
                    // toward total but never toward learned or due; 10 cards with 4 scored and 3
                    // of them not "new" show "已练 3/10".
                    val learned = scored.count { it.status != "new" }
                    val total = lesson.cards.size
                    // The time is read during composition, so this count only changes when the
                    // card recomposes.
                    val steady = scored.count { it.isDue(LocalDateTime.now()) }
                    Text(
                        "已练 $learned/$total · 到期 $steady",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
