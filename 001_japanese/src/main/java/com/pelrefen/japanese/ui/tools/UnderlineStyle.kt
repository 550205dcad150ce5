/*
 * Three underline variants: no underline, a solid line or a dotted line.
 */
package com.pelrefen.japanese.ui.tools

internal enum class UnderlineStyle {
    None,
    Solid,
    Dotted
}
