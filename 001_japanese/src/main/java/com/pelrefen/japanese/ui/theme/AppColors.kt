/*
 * Holds the app's fixed colour constants, mostly as light and dark pairs, plus three theme-aware
 * text colours and a lookup from JLPT level strings to colours. The plain vals are constants that
 * never change with the theme. Only successText, errorText and warningText read the current
 * MaterialTheme, so they can only be read from composable code. jlptColor maps level names onto
 * the jlptN* constants and falls back to primary.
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
    val bgPage = Color(0xFFFAF9F5)          // page background
    val bgCard = Color(0xFFFDFCFB)          // card background
    val bgInset = Color(0xFFF2F1EC)         // inset areas
    val border = Color(0xFFE8E5DD)          // borders
    val surfacePage = Color(0xFFFAF9F5)     // full-page surfaces
    val surfaceMuted = Color(0xFFF2F1EC)    // muted fills
    val outline = Color(0xFFE8E5DD)         // outlined cards

    // Dark mode backgrounds
    val bgPageDark = Color(0xFF14120F)
    val bgCardDark = Color(0xFF1E1B18)
    val bgInsetDark = Color(0xFF28241F)
    val borderDark = Color(0xFF36322B)
    val surfacePageDark = Color(0xFF14120F)
    val surfaceMutedDark = Color(0xFF28241F)
    val outlineDark = Color(0xFF36322B)

    // =====================
    // Primary Accent
    // =====================
    val primary = Color(0xFF1B8AF0)
    val primaryDark = Color(0xFF0A6FDB)
    val primaryLight = Color(0xFFE9F3FA)
    val primaryText = Color(0xFF0A5AB0)
    val onPrimary = Color(0xFFFFFFFF)
    val tertiary = Color(0xFF0F9D8A)
    val accent = Color(0xFFF97316)

    // Sale gradient, warm amber to red
    val gradientStart = Color(0xFFF59E0B)
    val gradientMid = Color(0xFFF97316)
    val gradientEnd = Color(0xFFEF4444)

    // Dark mode
    val primaryDM = Color(0xFF59B0FF)
    val primaryDarkDM = Color(0xFF8CC6FF)
    val primaryLightDM = Color(0xFF15283A)
    val primaryTextDM = Color(0xFFA9D5FF)
    val onPrimaryDM = Color(0xFFFFFFFF)
    val tertiaryDM = Color(0xFF4FD1BE)
    val accentDM = Color(0xFFFB923C)
    val gradientStartDM = Color(0xFFFBBF24)
    val gradientMidDM = Color(0xFFFB923C)
    val gradientEndDM = Color(0xFFF87171)

    // =====================
    // Trap / Hook Colors
    // =====================
    val trapBg = Color(0xFFFCF7ED)
    val trapBorder = Color(0xFFF0D6A6)
    val trapText = Color(0xFF8A5A16)

    /**
     * Hook colours form a second Bg, Border and Text triple beside the Trap one, with matching
     * dark variants defined below.
     */
    val hookBg = Color(0xFFFBF8F1)
    val hookBorder = Color(0xFFD9CDB6)
    val hookText = Color(0xFF6B6152)

    // Dark mode trap/hook
    val trapBgDark = Color(0xFF2B2214)
    val trapBorderDark = Color(0xFF7E6432)
    val trapTextDark = Color(0xFFF0D6A6)
    val hookBgDark = Color(0xFF262118)
    val hookBorderDark = Color(0xFF6B5C3E)
    val hookTextDark = Color(0xFFD9CDB6)

    // =====================
    // Text Hierarchy
    // =====================
    val textPrimary = Color(0xFF1B1C1E)
    val textSecondary = Color(0xFF5F6570)
    val textPlaceholder = Color(0xFF6D737D)
    val textLight = Color(0xFFCFCBC4)
    val textTertiary = Color(0xFF8A8F98)
    val textLabel = Color(0xFF4A505A)
    val bodyOnCard = Color(0xFF33363B)
    val tabInactive = Color(0xFF8A8F98)
    val inkSoft = Color(0xFF5F6570)
    val inkMuted = Color(0xFF6D737D)

    // Dark mode text
    val textPrimaryDark = Color(0xFFF3F0EB)
    val textSecondaryDark = Color(0xFFB3ADA4)
    val textPlaceholderDark = Color(0xFF75706A)
    val textLightDark = Color(0xFF45403A)
    val textTertiaryDark = Color(0xFF8C867E)
    val textLabelDark = Color(0xFFC9C3BA)
    val bodyOnCardDark = Color(0xFFE4E0D9)
    val tabInactiveDark = Color(0xFF8C867E)
    val inkSoftDark = Color(0xFFB3ADA4)
    val inkMutedDark = Color(0xFF75706A)

    // =====================
    // Rating Buttons Colors
    // =====================
    val rateAgainBg = Color(0xFFFEF2F2)
    val rateAgainBd = Color(0xFFFCA5A5)
    val rateAgain = Color(0xFF991B1B)

    val rateHardBg = Color(0xFFFFFBEB)
    val rateHardBd = Color(0xFFFCD34D)
    val rateHard = Color(0xFF78350F)

    val rateGoodBg = Color(0xFFF0FDF4)
    val rateGoodBd = Color(0xFF86EFAC)
    val rateGood = Color(0xFF14532D)

    val rateEasyBg = Color(0xFFF5F3FF)
    val rateEasyBd = Color(0xFFC4B5FD)
    val rateEasy = Color(0xFF3B0764)

    // =====================
    // Status Colors
    // =====================
    val success = Color(0xFF34D399)
    /**
     * error and warning repeat the literal values of rateAgainBd and rateHardBd, so changing one
     * does not update the other.
     */
    val error = Color(0xFFFCA5A5)           // Same as rateAgain border
    val warning = Color(0xFFFCD34D)         // Same as rateHard border

    // Text variants pick a lighter shade on dark backgrounds
    val successText: Color
        /**
         * Recomputed on every read. A background luminance below 0.5 counts as dark and picks the
         * lighter shade, while exactly 0.5 or above takes the darker one.
         */
        @Composable
        get() = if (MaterialTheme.colorScheme.background.luminance() < 0.5f)
            Color(0xFF75D9AA) else Color(0xFF18794E)
    val errorText: Color
        @Composable
        get() = if (MaterialTheme.colorScheme.background.luminance() < 0.5f)
            Color(0xFFFDA29B) else Color(0xFFB42318)
    /**
     * The dark and light warningText shades equal trapTextDark and trapText respectively, kept as
     * separate literals.
     */
    val warningText: Color
        @Composable
        get() = if (MaterialTheme.colorScheme.background.luminance() < 0.5f)
            Color(0xFFF0D6A6) else Color(0xFF8A5A16)

    // =====================
    // JLPT Level Colors
    // =====================
    val jlptN5 = Color(0xFF34D399)
    val jlptN4 = Color(0xFF3B5BDB)
    val jlptN3 = Color(0xFFF59E0B)
    val jlptN2 = Color(0xFF8B5CF6)
    val jlptN1 = Color(0xFFEF4444)

    /**
     * The match is exact and case-sensitive, so "n5", " N5" or an empty string all return primary
     * rather than a level colour.
     */
    fun jlptColor(level: String): Color = when (level) {
        "N5" -> jlptN5
        "N4" -> jlptN4
        "N3" -> jlptN3
        "N2" -> jlptN2
        "N1" -> jlptN1
        else -> primary
    }
}

/** Coral red for destructive actions and their icons. */
val Coral = Color(0xFFEF6F5E)
