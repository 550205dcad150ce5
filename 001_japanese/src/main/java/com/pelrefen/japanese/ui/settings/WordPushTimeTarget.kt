/*
 * Two-value enum distinguishing the START and END word-push time targets.
 */
package com.pelrefen.japanese.ui.settings

private enum class WordPushTimeTarget {
    START,
    END
}
