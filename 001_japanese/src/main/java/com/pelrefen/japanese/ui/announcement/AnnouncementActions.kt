/*
 * Turns an announcement button's action string into a platform effect: opening a URL, copying
 * text, navigating in the app, or saving a QR image. It reports the outcome with a toast and
 * returns whether the announcement should close. Deep links are resolved to routes through
 * AppDeepLink. QR saving suspends, so it runs on the caller's scope and the action returns STAY
 * without waiting for it.
 */
package com.pelrefen.japanese.ui.announcement

import androidx.compose.ui.graphics.ImageBitmap
import androidx.navigation.NavController

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.PlatformActions
import com.pelrefen.japanese.platform.isDesktop
import com.pelrefen.japanese.service.announcement.Announcement
import com.pelrefen.japanese.service.announcement.AnnouncementButton
import com.pelrefen.japanese.service.announcement.AnnouncementRules
import com.pelrefen.japanese.ui.navigation.AppDeepLink
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.profile.generateQr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 执行公告按钮上的动作，返回点完后公告是否要关掉。
 */
fun runAnnouncementAction(
    a: Announcement,
    button: AnnouncementButton,
    navController: NavController?,
    scope: CoroutineScope,
): AfterAction {
    val services = AppContainer.instance
    val actions: PlatformActions = services.actions
    return when (button.action) {
        "url" -> {
            val url = button.value?.trim()
            // A rejected or missing URL keeps the announcement open with a toast. An allowed URL
            // closes it even when openUrl reports failure.
            if (!AnnouncementRules.isAllowedUrl(url) || url == null) {
                AppToast.show("这个链接打不开")
                AfterAction.STAY
            } else {
                if (!actions.openUrl(url)) AppToast.show("没能打开链接")
                AfterAction.CLOSE
            }
        }
        "copy" -> {
            val value = button.value.orEmpty()
            if (value.isNotBlank()) {
                actions.copyToClipboard(value)
                AppToast.show("已复制")
            }
            // Copy never closes the announcement, and a blank value is skipped without a toast.
            AfterAction.STAY
        }
        "deeplink" -> {
            if (openDeepLink(button.value, navController)) AfterAction.CLOSE else AfterAction.STAY
        }
        "save_qr" -> {
            // The save outcome arrives later as a toast from saveQr.
            scope.launch { saveQr(a) }
            AfterAction.STAY
        }

        // 不识别的 action 当成"只是关闭"。
        else -> AfterAction.CLOSE
    }
}

private fun openDeepLink(raw: String?, navController: NavController?): Boolean {
    // Returning false here makes the caller keep the announcement open.
    if (navController == null) return false
    val link = raw?.trim().orEmpty()
    val route = AppDeepLink.routeFor(link)
    if (route == null) {
        AppToast.show("这个入口在当前版本里还没有")
        return false
    }

    // Trap links also ask the trap service to open before navigating.
    if (link.startsWith("pelrefen://trap")) {
        AppContainer.instance.dailyTrapService.requestOpen()
    }
    // A navigation exception counts as failure, so the announcement stays open.
    return runCatching {
        // For Home, entries above the existing Home are popped, Home itself is kept, and a
        // duplicate copy is avoided.
        if (route == Screen.Home.route) {
            navController.navigate(route) {
                popUpTo(Screen.Home.route) { inclusive = false }
                launchSingleTop = true
            }
        } else {
            navController.navigate(route)
        }
    }.isSuccess
}

private suspend fun saveQr(a: Announcement) {
    val qr = a.qr
    val services = AppContainer.instance

    // 远程图片拿不到时，用 payload 在本地生成二维码。
    val bitmap: ImageBitmap? = services.announcements.image(qr?.imageUrl)
        ?: qr?.payload?.takeIf { it.isNotBlank() }?.let { generateQr(it, 720) }
    // Reached only when the remote image and local generation both failed, for example with no
    // image URL and a blank payload.
    if (bitmap == null) {
        AppToast.show("二维码还没加载出来，稍后再试")
        return
    }
    val actions = services.actions
    // The millisecond timestamp gives each save a distinct file name.
    val fileName = "pelrefen_announcement_qr_${System.currentTimeMillis()}.png"
    if (isDesktop) {
        // 桌面端改用分享来保存。
        actions.shareImage(bitmap, fileName, title = "保存二维码")
        return
    }
    val ok = actions.saveImageToGallery(bitmap, fileName)
    AppToast.show(if (ok) "已保存，打开微信扫一扫 → 相册" else "没能存进相册，请检查权限")
}
