/*
 * Holds the app's fixed colour constants, mostly as light and dark pairs, plus three theme-aware
 * text colours and a lookup from JLPT level strings to colours. The plain vals are constants that
 * never change with the theme. Only SuccessText, ErrorText and WarningText read the current
 * MaterialTheme, so they can only be read from composable code. jlptColor maps level names onto
 * the JlptN* constants and falls back to Primary.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * App color palette, with separate values for dark mode.
 */
object AppColors {
    // =====================
    // Page / Background
    // =====================
    val BgPage = Color(0xFFFAF9F5)          // page background
    val BgCard = Color(0xFFFDFCFB)          // card background
    val BgInset = Color(0xFFF2F1EC)         // inset areas
    val Border = Color(0xFFE8E5DD)          // borders

    // Dark mode backgrounds
    val BgPageDark = Color(0xFF14120F)
    val BgCardDark = Color(0xFF1E1B18)
    val BgInsetDark = Color(0xFF28241F)
    val BorderDark = Color(0xFF36322B)

    // =====================
    // Primary Accent
    // =====================
    val Primary = Color(0xFF1B8AF0)
    val PrimaryDark = Color(0xFF0A6FDB)
    val PrimaryLight = Color(0xFFE9F3FA)
    val PrimaryText = Color(0xFF0A5AB0)

    // Dark mode
    val PrimaryDM = Color(0xFF59B0FF)
    val PrimaryDarkDM = Color(0xFF8CC6FF)
    val PrimaryLightDM = Color(0xFF15283A)
    val PrimaryTextDM = Color(0xFFA9D5FF)

    // =====================
    // Trap / Hook Colors
    // =====================
    val TrapBg = Color(0xFFFCF7ED)
    val TrapBorder = Color(0xFFF0D6A6)
    val TrapText = Color(0xFF8A5A16)

    /**
     * Hook colours form a second Bg, Border and Text triple beside the Trap one, with matching
     * dark variants defined below.
     */
    val HookBg = Color(0xFFFBF8F1)
    val HookBorder = Color(0xFFD9CDB6)
    val HookText = Color(0xFF6B6152)

    // Dark mode trap/hook
    val TrapBgDark = Color(0xFF2B2214)
    val TrapBorderDark = Color(0xFF7E6432)
    val TrapTextDark = Color(0xFFF0D6A6)
    val HookBgDark = Color(0xFF262118)
    val HookBorderDark = Color(0xFF6B5C3E)
    val HookTextDark = Color(0xFFD9CDB6)

    // =====================
    // Text Hierarchy
    // =====================
    val TextPrimary = Color(0xFF1B1C1E)
    val TextSecondary = Color(0xFF5F6570)
    val TextPlaceholder = Color(0xFF6D737D)
    val TextLight = Color(0xFFCFCBC4)

    // Dark mode text
    val TextPrimaryDark = Color(0xFFF3F0EB)
    val TextSecondaryDark = Color(0xFFB3ADA4)
    val TextPlaceholderDark = Color(0xFF75706A)
    val TextLightDark = Color(0xFF45403A)

    // =====================
    // Rating Buttons Colors
    // =====================
    val RateAgainBg = Color(0xFFFEF2F2)
    val RateAgainBd = Color(0xFFFCA5A5)
    val RateAgain = Color(0xFF991B1B)

    val RateHardBg = Color(0xFFFFFBEB)
    val RateHardBd = Color(0xFFFCD34D)
    val RateHard = Color(0xFF78350F)

    val RateGoodBg = Color(0xFFF0FDF4)
    val RateGoodBd = Color(0xFF86EFAC)
    val RateGood = Color(0xFF14532D)

    val RateEasyBg = Color(0xFFF5F3FF)
    val RateEasyBd = Color(0xFFC4B5FD)
    val RateEasy = Color(0xFF3B0764)

    // =====================
    // Status Colors
    // =====================
    val Success = Color(0xFF34D399)
    /**
     * Error and Warning repeat the literal values of RateAgainBd and RateHardBd, so changing one
     * does not update the other.
     */
    val Error = Color(0xFFFCA5A5)           // Same as RateAgain border
    val Warning = Color(0xFFFCD34D)         // Same as RateHard border

    // Text variants pick a lighter shade on dark backgrounds
    val SuccessText: Color
        /**
         * Recomputed on every read. A background luminance below 0.5 counts as dark and picks the
         * lighter shade, while exactly 0.5 or above takes the darker one.
         */
        @Composable
        get() = if (MaterialTheme.colorScheme.background.luminance() < 0.5f)
            Color(0xFF75D9AA) else Color(0xFF18794E)
    val ErrorText: Color
        @Composable
        get() = if (MaterialTheme.colorScheme.background.luminance() < 0.5f)
            Color(0xFFFDA29B) else Color(0xFFB42318)
    /**
     * The dark and light WarningText shades equal TrapTextDark and TrapText respectively, kept as
     * separate literals.
     */
    val WarningText: Color
        @Composable
        get() = if (MaterialTheme.colorScheme.background.luminance() < 0.5f)
            Color(0xFFF0D6A6) else Color(0xFF8A5A16)

    // =====================
    // JLPT Level Colors
    // =====================
    val JlptN5 = Color(0xFF34D399)
    val JlptN4 = Color(0xFF3B5BDB)
    val JlptN3 = Color(0xFFF59E0B)
    val JlptN2 = Color(0xFF8B5CF6)
    val JlptN1 = Color(0xFFEF4444)

    /**
     * The match is exact and case-sensitive, so "n5", " N5" or an empty string all return Primary
     * rather than a level colour.
     */
    fun jlptColor(level: String): Color = when (level) {
        "N5" -> JlptN5
        "N4" -> JlptN4
        "N3" -> JlptN3
        "N2" -> JlptN2
        "N1" -> JlptN1
        else -> Primary
    }
}
