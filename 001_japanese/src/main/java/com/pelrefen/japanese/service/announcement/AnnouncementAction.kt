/*
 * Holds the action strings that AnnouncementButton.action is set from; DISMISS is that field's
 * default.
 */
package com.pelrefen.japanese.service.announcement

object AnnouncementAction {
    const val SAVE_QR = "save_qr"
    const val COPY = "copy"
    const val DEEPLINK = "deeplink"
    const val URL = "url"
    const val DISMISS = "dismiss"
}
