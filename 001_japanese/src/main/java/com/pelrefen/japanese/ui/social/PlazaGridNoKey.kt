/*
 * Stateless singleton function that maps every item, including null, to null.
 */
package com.pelrefen.japanese.ui.social

// Default key selector for grid items: no explicit key.
private object PlazaGridNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
