/*
 * Sends one feedback request through the container's API service and returns whether it went
 * through. It reads the chosen type's apiValue, the trimmed content and the optional contact (left
 * out when blank), sends the signed-in user's id when there is one, and leaves the screen's state
 * to the caller.
 */
package com.pelrefen.japanese.ui.feedback

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.AppFeedbackRequest
import com.pelrefen.japanese.platform.PlatformContext
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun feedbackSubmit(
    pelrefenApp: AppContainer,
    appVersion: String,
    platformContext: PlatformContext,
    feedbackType: FeedbackType,
    content: String,
    contact: String,
): Boolean {
    return try {
        pelrefenApp.apiService.submitFeedback(
            AppFeedbackRequest(
                type = feedbackType.apiValue,
                content = content.trim(),
                user_id = pelrefenApp.authService.currentUserId,
                app_version = appVersion,
                device_model = platformContext.deviceName,
                contact_email = contact.trim().ifEmpty { null },
            )
        )
        true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }
}
