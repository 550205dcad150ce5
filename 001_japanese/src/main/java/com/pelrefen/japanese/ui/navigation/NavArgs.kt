/*
 * Nullable readers for a back stack entry's navigation arguments.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.savedstate.read

/**
 * Null when there are no arguments or the key is absent.
 */
fun NavBackStackEntry.stringArg(name: String): String? =
    arguments?.read { if (contains(name)) getStringOrNull(name) else null }

// Falls back to parsing a string argument when the value isn't stored as a long.
fun NavBackStackEntry.longArg(name: String): Long? =
    arguments?.read {
        // Example: if getLong fails on a value stored as "42", parsing yields 42L; "abc" yields
        // null.
        if (!contains(name)) null
        else runCatching { getLong(name) }.getOrElse { getStringOrNull(name)?.toLongOrNull() }
    }
