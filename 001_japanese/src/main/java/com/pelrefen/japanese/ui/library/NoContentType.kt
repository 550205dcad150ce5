/*
 * A content-type function that returns null for every item.
 */
package com.pelrefen.japanese.ui.library

object NoContentType : (Any?) -> Nothing?
{
    /**
     * Returns null to denote there is no specified content type for any item.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
