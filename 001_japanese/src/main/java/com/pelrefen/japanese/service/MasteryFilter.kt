/*
 * Defines the choices for filtering words by mastery, each with a display label and an optional
 * hint. Most labels reuse the matching MasteryTier label, so a filter and its tier always show the
 * same text. SUSPECTED_KNOWN is the exception: it takes its label from
 * MasteryStatus.SUSPECTED_KNOWN.displayName. ALL defines its own label.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.domain.model.MasteryStatus

enum class MasteryFilter(
    val label: String,
    val hint: String?
) {
    /**
     * ALL is the only choice with a null hint, so callers must handle a missing hint.
     */
    ALL(
        label = "\u5168\u90e8",
        hint = null
    ),
    FADING(
        label = MasteryTier.FADING.label,
        hint = "\u9884\u8ba1\u5f00\u59cb\u5fd8\u4e86\u7684\u8bcd\uff0c\u8d81\u73b0\u5728\u7ec3\u4e00\u904d\u6700\u7701\u529b"
    ),
    LEARNING(
        label = MasteryTier.LEARNING.label,
        hint = "\u5b66\u8fc7\u4f46\u8fd8\u4e0d\u7262\u7684\u8bcd\uff0c\u5305\u62ec\u6700\u8fd1\u7b54\u9519\u7684"
    ),
    NEWLY_LEARNED(
        label = MasteryTier.NEWLY_LEARNED.label,
        hint = "\u521a\u5b66\u4f1a\uff0c\u8fd8\u6ca1\u88ab\u65f6\u95f4\u68c0\u9a8c\u8fc7"
    ),
    SELF_ASSESSED(
        label = MasteryTier.SELF_ASSESSED.label,
        hint = "\u4f60\u81ea\u5df1\u6807\u8bb0\u638c\u63e1\u3001\u6216\u6c34\u5e73\u6d4b\u8bd5\u6bd5\u4e1a\u7684\u8bcd\uff0c\u7cfb\u7edf\u8fd8\u6ca1\u9a8c\u8bc1\u8fc7"
    ),
    SOLID(
        label = MasteryTier.SOLID.label,
        hint = "\u9884\u8ba1\u4e09\u5468\u540e\u8fd8\u60f3\u5f97\u8d77\u6765\u7684\u8bcd"
    ),
    SUSPECTED_KNOWN(
        label = MasteryStatus.SUSPECTED_KNOWN.displayName,
        hint = "\u6c34\u5e73\u6d4b\u8bd5\u63a8\u6d4b\u4f60\u5df2\u7ecf\u4f1a\u3001\u56e0\u6b64\u6ca1\u6392\u8fdb\u5b66\u4e60\u961f\u5217\u7684\u8bcd"
    ),
    NOT_LEARNED(
        label = MasteryTier.NOT_LEARNED.label,
        hint = "\u8fd8\u6ca1\u5b66\u8fc7\u7684\u8bcd"
    );

    companion object {
        /**
         * This is an explicit list rather than entries, so it alone fixes the listing order. A new
         * constant will not appear in the list unless it is added here.
         */
        val displayOrder: List<MasteryFilter> = listOf(
            ALL,
            FADING,
            LEARNING,
            NEWLY_LEARNED,
            SELF_ASSESSED,
            SOLID,
            SUSPECTED_KNOWN,
            NOT_LEARNED
        )
    }
}
