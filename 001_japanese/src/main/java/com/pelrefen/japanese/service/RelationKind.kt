/*
 * Maps relation kinds to stored type strings and display labels.
 */
package com.pelrefen.japanese.service

enum class RelationKind(val dbType: String, val label: String) {
    PAIR("pair", "自他对"),
    ANTONYM("antonym", "反义"),
    SYNONYM("synonym", "同义");

    companion object {
        /**
         * Unknown or differently cased type strings yield null.
         */
        fun fromDb(type: String): RelationKind? = entries.firstOrNull { it.dbType == type }
    }
}
