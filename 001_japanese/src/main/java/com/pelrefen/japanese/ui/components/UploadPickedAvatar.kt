/*
 * Saves and uploads a picked avatar image through the auth service; on failure it toasts the error
 * message or a fixed fallback text.
 */
package com.pelrefen.japanese.ui.components

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.PickedImage

internal suspend fun uploadPickedAvatar(app: AppContainer, picked: PickedImage) {
    app.authService.saveAndUploadAvatar(picked).onFailure { error ->
        AppToast.show(error.message ?: "头像上传失败")
    }
}
