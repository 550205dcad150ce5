/*
 * Checks whether the profile nickname and avatar are still defaults, and hint picks the single
 * message that matches which of the two is missing.
 */
package com.pelrefen.japanese.domain.model

/**
 * 判断资料卡上哪些项还是系统默认的占位。
 */
object ProfileCompletion {

    /** 视为默认占位的昵称（比较前先去空白、转小写）；空串也算占位。 */
    private val placeholderNames = setOf("学习者", "用户", "apple 用户", "apple用户", "apple user", "user")

    /**
     * Trimming and lowercasing make " User " and "APPLE USER" count as placeholders, and a name of
     * only whitespace becomes empty and counts too.
     */
    fun isPlaceholderName(name: String): Boolean =
        name.trim().lowercase().let { it.isEmpty() || it in placeholderNames }

    /** 有远端头像或本地头像都算。 */
    fun hasAvatar(url: String?, hasLocalImage: Boolean): Boolean =
        hasLocalImage || !url.isNullOrBlank()

    /** 名字是占位或没有头像时返回 true。 */
    fun needsSetup(name: String, avatarUrl: String?, hasLocalImage: Boolean): Boolean =
        isPlaceholderName(name) || !hasAvatar(avatarUrl, hasLocalImage)

    /** 名字不是占位时为 true。 */
    fun hasRealName(name: String): Boolean = !isPlaceholderName(name)

    /**
     * 提示文案；没有待填项返回 null。
     */
    fun hint(name: String, avatarUrl: String?, hasLocalImage: Boolean): String? = when {
        // The combined case must come first, or the name-only branch would match and the missing
        // avatar would go unmentioned.
        isPlaceholderName(name) && !hasAvatar(avatarUrl, hasLocalImage) -> "这张卡会带上你的昵称和头像，现在还是默认的"
        // The name is shown as given, untrimmed.
        isPlaceholderName(name) -> "这张卡会带上你的昵称，现在还是默认的「$name」"
        !hasAvatar(avatarUrl, hasLocalImage) -> "这张卡会带上你的头像，现在还是默认的"
        else -> null
    }
}
