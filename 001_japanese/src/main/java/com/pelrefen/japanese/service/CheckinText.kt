/*
 * Holds one fixed message string and has no logic.
 */
package com.pelrefen.japanese.service

/** Shared copy for the check-in / streak blocking flow. */
object CheckinText {

    const val BLOCKED_HINT = "今天还没学过词。学一组再来打卡，连胜才算数。"
}
