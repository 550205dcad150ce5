package com.pelrefen.japanese.platform

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

/**
 * 跨平台"文件 + IO"动作集合：分享 / 保存 / 剪贴板 / 外链 / 系统设置页。
 */
interface PlatformActions {
    // ---- URL / Intent ----

    /**
     * 打开外部 URL。返回是否成功。
     */
    fun openUrl(url: String): Boolean

    /**
     * 构造并打开邮件编辑。返回是否成功。
     */
    fun openEmail(to: String, subject: String, body: String): Boolean

    /**
     * 分享纯文本。[title] 为分享界面标题。
     */
    fun shareText(text: String, title: String = "分享")

    /**
     * 分享 [image]；[targetPackage] 为 null 时不指定目标。
     */
    fun shareImage(
        image: ImageBitmap,
        fileName: String,
        targetPackage: String? = null,
        title: String = "分享",
    )

    // ---- 写文件 / 落盘 ----

    /** 把 [image] 保存到相册。 */
    fun saveImageToGallery(image: ImageBitmap, fileName: String): Boolean

    /**
     * 分享一个已生成好的 PDF 文件。
     */
    fun sharePdf(file: File, title: String = "分享 PDF")

    /**
     * 把已生成好的 [file] 写到用户可见的下载目录。
     */
    fun saveToDownloads(file: File, fileName: String, mimeType: String): Boolean

    /** 把 [text] 放进系统剪贴板。 */
    fun copyToClipboard(text: String)

    // ---- 平台特殊页跳转 ----

    fun openNotificationSettings()

    /** 跳到系统 TTS 设置页。 */
    fun openTtsSettings()

    /**
     * 打开本 app 在系统里的应用设置页，让用户手动给权限；默认只弹提示。
     */
    fun openAppSettings() { AppToast.show("请在系统设置里允许访问") }
}
