/*
 * Holds the store product IDs that purchase code looks up.
 */
package com.pelrefen.japanese.service

/** IAP product IDs. */
object StoreProducts {
    const val LIFETIME_PRODUCT_ID = "com.pelrefen.pro.lifetime"

    val ALL_PRODUCT_IDS: Set<String> = setOf(LIFETIME_PRODUCT_ID)
}
