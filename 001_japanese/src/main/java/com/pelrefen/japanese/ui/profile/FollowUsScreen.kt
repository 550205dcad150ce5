/*
 * Draws a follow page with one account card that can show a QR code built on the device from a
 * payload string, plus buttons to save that code as an image or copy the account name.
 * FollowUsScreen supplies the card data. AccountCard shows either the QR plate or a numbered list
 * of search steps, depending on which input is non-null, and wires its buttons to saveQr and the
 * clipboard. Both the on-screen plate (440 px) and the saved file (720 px) come from generateQr,
 * which turns a ZXing bit matrix into ARGB pixels. A null result becomes fallback text or a
 * failure toast.
 */
package com.pelrefen.japanese.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.imageBitmapFromArgb
import com.pelrefen.japanese.platform.isDesktop
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * 【关注我】页：账号名片，可扫二维码、保存二维码或复制名称；
 * 没有二维码的账号显示搜索步骤。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowUsScreen(navController: NavController) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("关注我") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(horizontal = AppSpacing.base)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.base)
        ) {
            // A non-null payload with null fallbackSteps sends this card down the QR branch.
            // Passing a null payload with a step list would show SearchSteps instead.
            AccountCard(
                tag = "主号",
                name = "Sakura Study",
                subtitle = "Powered by Sakura Study",
                payload = "https://follow.example",
                fallbackSteps = null
            )
            Spacer(Modifier.height(AppSpacing.lg))
        }
    }
}

@Composable
private fun AccountCard(
    tag: String,
    name: String,
    subtitle: String,
    payload: String?,
    fallbackSteps: List<String>?,
) {
    // Read once and passed to both the scan hint and saveQr, so the hint text and the save toast
    // name the same platform.
    val desktop = isDesktop
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(
            modifier = Modifier.padding(AppSpacing.base),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(tag, style = AppFont.caption, color = AppColors.primary)
            Text(name, style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
            Text(subtitle, style = AppFont.caption, color = AppColors.textPlaceholder)
            Spacer(Modifier.height(AppSpacing.md))
            // The payload wins: if both payload and fallbackSteps are set, the steps are ignored.
            // If both are null, only spacers sit between the subtitle and the buttons.
            if (payload != null) {
                QrPlate(payload)
                Spacer(Modifier.height(AppSpacing.md))
                // 扫码提示按平台区分：桌面对着屏幕扫，手机先保存再从相册选。
                Text(
                    text = if (desktop) "用手机微信「扫一扫」对着屏幕扫"
                           else "点下面「保存二维码」，再用微信「扫一扫 → 相册」选它",
                    style = AppFont.caption,
                    color = AppColors.textPlaceholder,
                    textAlign = TextAlign.Center
                )
            } else if (fallbackSteps != null) {
                // 没有二维码的账号，显示搜索步骤。
                SearchSteps(fallbackSteps)
            }
            Spacer(Modifier.height(AppSpacing.md))
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)
            ) {
                // 只有带二维码的账号才能保存二维码。
                if (payload != null) {
                    PillButton(
                        Icons.Filled.Download,
                        title = "保存二维码"
                    ) { saveQr(payload, name, desktop) }
                }
                // The copy button shows on every card, including ones without a QR code, since it
                // needs only the name.
                PillButton(Icons.Filled.ContentCopy, title = "复制名称") {
                    AppContainer.instance.actions.copyToClipboard(name)
                    AppToast.show("已复制「$name」")
                }
            }
        }
    }
}

@Composable
private fun QrPlate(payload: String) {
    // Keyed on payload, so the 440×440 pixel loop (193,600 pixels) runs once per payload, not on
    // every recomposition. The 440 px bitmap is then scaled into a 200.dp box.
    val bitmap = remember(payload) { generateQr(payload, 440) }
    Surface(
        shape = RoundedCornerShape(AppRadius.sm),
        color = Color.White
    ) {
        // The fallback text uses the same padding and 200.dp size as the image, so the card keeps
        // its shape when encoding fails.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "二维码",
                modifier = Modifier.padding(AppSpacing.md).size(200.dp),
                // 关掉插值，缩放时保持像素边缘清晰。
                filterQuality = FilterQuality.None
            )
        } else {
            Text(
                "二维码没画出来\n可以在微信里直接搜索我们",
                modifier = Modifier.padding(AppSpacing.md).size(200.dp),
                color = AppColors.textPlaceholder,
                style = AppFont.caption,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun SearchSteps(steps: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.primaryLight, RoundedCornerShape(AppRadius.sm))
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
    ) {
        // index is zero-based and the badge shows index + 1, so the first step reads 1. An empty
        // list draws only the tinted, padded box.
        steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(18.dp),
                    shape = CircleShape,
                    color = AppColors.primary
                ) {
                    // Filling the 18.dp circle's width is what lets TextAlign.Center centre the
                    // digit horizontally.
                    Text(
                        "${index + 1}",
                        modifier = Modifier.fillMaxWidth(),
                        style = AppFont.caption,
                        color = androidx.compose.ui.graphics.Color.White,
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(Modifier.width(AppSpacing.sm))
                Text(step, style = AppFont.body, color = AppColors.textSecondary)
            }
        }
    }
}

@Composable
private fun PillButton(icon: ImageVector, title: String, onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole pill one click target. The icon has no content
    // description, so the title text labels the button.
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = AppColors.primaryLight
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AppSpacing.lg, vertical = AppSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = AppColors.primary)
            Spacer(Modifier.width(AppSpacing.xs))
            Text(title, style = AppFont.caption, color = AppColors.primary)
        }
    }
}

/** 生成大尺寸二维码并保存；提示里的保存位置按平台区分（桌面为图片文件夹，其余为相册）。 */
private fun saveQr(payload: String, name: String, onDesktop: Boolean) {
    // Encodes again at 720 px instead of reusing the 440 px bitmap that QrPlate remembers, so the
    // saved file is larger than the on-screen one.
    val bitmap = generateQr(payload, 720)
    if (bitmap == null) {
        AppToast.show("二维码生成失败")
        return
    }
    // The name goes into the file name unchanged; for example "Sakura Study" gives
    // follow_us_Sakura Study_qr.png, space included. The returned Boolean selects the toast text.
    val done = AppContainer.instance.actions.saveImageToGallery(bitmap, "follow_us_${name}_qr.png")
    val where = if (onDesktop) "图片文件夹" else "相册"
    AppToast.show(if (done) "已保存到$where" else "没能存进$where，请检查权限")
}

/** 用 ZXing 的 QRCodeWriter 生成高容错二维码，转成 size×size 的 ImageBitmap；失败时返回 null。 */
internal fun generateQr(content: String, size: Int): ImageBitmap? {
    return try {
        // Level H error correction lets the code survive more damage at the cost of capacity.
        // MARGIN 1 keeps a one-module quiet zone. UTF-8 makes non-ASCII content encode as UTF-8
        // bytes.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        // The matrix comes back sized to the requested width and height, and it is indexed [x, y],
        // column first.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        // Pixels are filled row-major: with size 440, x = 3 and y = 2 land at index 2 × 440 + 3 =
        // 883. Set modules become opaque black and all others opaque white.
        for (y in 0 until size) {
            for (x in 0 until size) {
                pixels[y * size + x] =
                    if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
        }
        // The platform helper builds the image from the row-major ARGB array, with width and
        // height both equal to size.
        imageBitmapFromArgb(pixels, size, size)
    } catch (_: Throwable) {
        null
    }
}
