/*
 * A click action that asks the bookshelf view model to filter by the captured level; tapping the
 * level that is already selected clears the filter.
 */
package com.pelrefen.japanese.ui.listen

internal class BookshelfSelectLevelAction(
    private val vm: BookshelfViewModel,
    private val level: String,
) : () -> Unit {

    override fun invoke() {
        vm.selectLevel(if (vm.ui.value.selectedLevel == level) null else level)
    }
}
