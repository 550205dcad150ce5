/*
 * A no-argument click action that hands its captured book to onOpenBook each time it runs.
 */
package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.ShadowBookDto

internal class ShadowBookOpenAction(
    private val onOpenBook: (ShadowBookDto) -> Unit,
    private val book: ShadowBookDto,
) : () -> Unit {

    override fun invoke() {
        onOpenBook(book)
    }
}
