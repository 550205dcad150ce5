/*
 * Platform-neutral names for runtime permissions the app may request.
 */
package com.pelrefen.japanese.platform

enum class AppPermission {
    RECORD_AUDIO,

    CAMERA,

    NOTIFICATIONS,
}
