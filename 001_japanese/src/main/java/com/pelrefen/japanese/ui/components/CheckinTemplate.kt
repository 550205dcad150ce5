/*
 * Lists the scenic poster templates. Each has a display name, an image resource name, two ARGB
 * colors stored as Long, and flags for members-only or login-only use.
 */
package com.pelrefen.japanese.ui.components

/**
 * 打卡海报风景模板。
 * [photo] = 图片资源名。
 * [fallbackColor] / [accentColor] = ARGB Long。
 * [isPro]：会员模板；[requiresLogin]：需登录后使用。
 */
enum class CheckinTemplate(
    val displayName: String,
    val photo: String,
    val fallbackColor: Long,
    val accentColor: Long,
    val isPro: Boolean = false,
    val requiresLogin: Boolean = false
) {
    /**
     * None of these entries set isPro or requiresLogin, so all of them take the false defaults.
     */
    FUJI_DUSK("暮富士", "fuji_dusk", 0xFF241A22, 0xFFF0B078),
    FUJI_LAKE("湖上富士", "fuji_lake", 0xFF101C2E, 0xFF96BEE8),
    BAMBOO("岚山竹径", "bamboo", 0xFF14200F, 0xFFB0D096),
    MOMIJI("红叶古塔", "momiji", 0xFF1E1512, 0xFFF0A082),
    KINKAKU("金阁秋色", "kinkaku", 0xFF1C1710, 0xFFE4BA78),
    SAKURA("樱花时节", "sakura", 0xFF1A1E24, 0xFFF4BAC8),
    SNOW_TORII("雪中鸟居", "snow_torii", 0xFF191A1C, 0xFFD6B2B0),
    STONE_GARDEN("枯山水", "stone_garden", 0xFF1E1614, 0xFFE09684),
}
