/*
 * Gives every grid index a null content type, so all cells share one type.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.QbankQuestion

private class QbankAnswerSheetContentType(
    private val items: List<QbankQuestion>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
