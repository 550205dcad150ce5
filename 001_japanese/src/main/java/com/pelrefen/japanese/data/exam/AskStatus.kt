/*
 * Holds the ask feature's availability and limits as nullable fields, with getters that supply
 * defaults when a field is absent.
 */
package com.pelrefen.japanese.data.exam

data class AskStatus(
    val available: Boolean? = null,
    val maxImages: Int? = null,
    val maxImageBytes: Int? = null,
    val maxChars: Int? = null,
    val quota: ExamQuota? = null,
) {
    /** Null 时默认 true（可用）. */
    val isAvailable: Boolean get() = available ?: true
    /** Null 时默认 4. */
    val maxImageCount: Int get() = maxImages ?: 4
    /** Null 时默认 5 MiB. */
    val maxImageSize: Int get() = maxImageBytes ?: (5 * 1024 * 1024)
    /** Null 时默认 2000. */
    val maxCharCount: Int get() = maxChars ?: 2000

    /**
     * FALLBACK therefore reports available, four images, 5,242,880 bytes per image and 2000
     * characters.
     */
    companion object {
        /** 所有字段均缺省的状态，各项取上面的默认值. */
        val FALLBACK = AskStatus()
    }
}
