/*
 * Sends one feedback request through the container's API service and reports the outcome only
 * through the passed Compose state holders. It reads the chosen type's apiValue and the trimmed
 * content, always sends a null contact email, and then writes submitSuccess, isSubmitting and
 * showResultDialog.
 */
package com.pelrefen.japanese.ui.feedback

import androidx.compose.runtime.MutableState

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.AppFeedbackRequest
import com.pelrefen.japanese.platform.PlatformContext

private suspend fun submitFeedback(
    pelrefenApp: AppContainer,
    appVersion: String,
    context: PlatformContext,
    feedbackType: MutableState<FeedbackType>,
    content: MutableState<String>,
    submitSuccess: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>
) {
    val success = try {
        pelrefenApp.apiService.submitFeedback(
            AppFeedbackRequest(
                feedbackType = feedbackType.value.apiValue,
                content = content.value.trim(),
                contactEmail = null,
                appVersion = appVersion,
                deviceModel = context.getDeviceName()
            )
        )
        true
    } catch (_: Exception) {
        false
    }
    // Whether the request succeeded or failed, the submitting flag is cleared and the result
    // dialog opens.
    submitSuccess.value = success
    isSubmitting.value = false
    showResultDialog.value = true
}
