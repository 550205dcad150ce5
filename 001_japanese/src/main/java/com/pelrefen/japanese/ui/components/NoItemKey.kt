/*
 * Key function that returns null for every template, supplying no explicit key.
 */
package com.pelrefen.japanese.ui.components

internal object NoItemKey : (CheckinTemplate) -> CheckinTemplate? {
    override fun invoke(it: CheckinTemplate): CheckinTemplate? = null
}
