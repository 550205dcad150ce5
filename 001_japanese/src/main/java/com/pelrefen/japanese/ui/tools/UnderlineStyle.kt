/*
 * Three underline variants: no underline, a solid line or a dotted line.
 */
package com.pelrefen.japanese.ui.tools

/**
 * Selects how the underline modifier draws below a token.
 */
internal enum class UnderlineStyle {
    None,
    Solid,
    Dotted
}
