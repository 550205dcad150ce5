/*
 * A click action that asks the view model to select the captured category by its id.
 */
package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.ShadowCategoryDto

internal class ShadowCategorySelectAction(
    private val vm: ShadowLibraryViewModel,
    private val c: ShadowCategoryDto,
) : () -> Unit {

    override fun invoke() {
        vm.selectCategory(c.id)
    }
}
