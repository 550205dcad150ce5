/*
 * Runs the camera and gallery screen that feeds images to text recognition, shows the recognized
 * words as tappable chips, and opens a word's detail page when one is matched. Image bytes from
 * the shutter or the picker both pass through handleBytes, which decodes a preview, checks that
 * OCR is available and hands the raw bytes to OcrViewModel. Screen mode is driven by local state:
 * a non-null capturedImage switches the title, the back icon and the body to result mode, and
 * clearing it returns to capture mode. Toasts and word matches come back through uiState and are
 * consumed by effects.
 */
package com.pelrefen.japanese.ui.ocr

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppPermission
import com.pelrefen.japanese.platform.CameraCaptureView
import com.pelrefen.japanese.platform.decodeImageBitmap
import com.pelrefen.japanese.platform.hasCamera
import com.pelrefen.japanese.platform.rememberImagePicker
import com.pelrefen.japanese.platform.rememberPermissionRequester
import com.pelrefen.japanese.service.OcrService
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.delay

/**
 * Camera/OCR entry.
 *
 * Picked/captured bytes are decoded to an ImageBitmap (preview) and forwarded
 * to OcrService.
 */
@Composable
fun OcrScreen(
    navController: NavController,
    viewModel: OcrViewModel = viewModel { OcrViewModel() }
) {
    // Collected as Compose state, so every new OcrUiState emitted by the view model recomposes the
    // screen and restarts any effect keyed on a changed field.
    val uiState by viewModel.uiState.collectAsState()
    // The decoded preview, kept locally rather than in the view model; every reset path (back
    // icon, retake) must also call viewModel.resetResult so the preview and the recognized words
    // stay in step.
    val capturedImage = remember { mutableStateOf<ImageBitmap?>(null) }
    // Set true by the shutter and cleared by handleBytes or onPhotoError, so the camera view stays
    // busy from the shutter press until the bytes or an error arrive.
    val isCapturing = remember { mutableStateOf(false) }
    // Read from the app container on each recomposition and passed to handleBytes, which consults
    // it before any recognition request.
    val ocrService = AppContainer.instance.ocrService

    lateinit var hasCameraPermission: MutableState<Boolean>
    // The callback stores the request result in hasCameraPermission and toasts on denial.
    val cameraPermission = rememberPermissionRequester(AppPermission.CAMERA) { granted ->
        hasCameraPermission.value = granted
        if (!granted) viewModel.showToast("需要相机权限")
    }
    // remember evaluates isGranted once, when the screen enters composition; afterwards the value
    // changes when a permission request completes.
    hasCameraPermission = remember { mutableStateOf(cameraPermission.isGranted) }

    // Image import from the file system / library.
    val pickImage = rememberImagePicker { picked ->
        if (picked != null) {
            // A null pick leaves the screen unchanged; a non-null pick takes the same path as a
            // camera capture.
            handleBytes(viewModel, ocrService, isCapturing, capturedImage, picked.bytes)
        }
    }

    // Keyed on Unit, so it runs once per entry into composition; devices without a camera are
    // never asked for the permission.
    LaunchedEffect(Unit) {
        if (hasCamera && !hasCameraPermission.value) {
            cameraPermission.request()
        }
    }

    // Keying on the message restarts the effect whenever it changes, cancelling the earlier delay;
    // for example, toast A at 0 s replaced by B at 1.5 s makes B disappear at 3.5 s, and A's timer
    // never fires.
    LaunchedEffect(uiState.toastMessage) {
        if (uiState.toastMessage != null) {
            delay(2000)
            viewModel.consumeToast()
        }
    }

    // The match is consumed before navigating, so the id is cleared and coming back to this screen
    // does not navigate to the same word again.
    LaunchedEffect(uiState.matchedWordId) {
        uiState.matchedWordId?.let { wordId ->
            viewModel.consumeMatchedWord()
            navController.navigate(Screen.WordDetail.createRoute(wordId))
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (capturedImage.value == null) {
                            // The capture title depends on whether the device has a camera,
                            // matching the gallery-only path on devices without one.
                            if (hasCamera) "拍照识词" else "图片识词"
                        } else "识别结果",
                        style = AppFont.heading.copy(color = Color.White),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (capturedImage.value != null) {
                            // Leaving result mode clears both the local preview and the view model
                            // result, the same pair of steps as onRetake below.
                            capturedImage.value = null
                            viewModel.resetResult()
                        } else {
                            // Only in capture mode does the navigation icon leave the screen.
                            navController.popBackStack()
                        }
                    }) {
                        // Close is shown in capture mode and the back arrow in result mode,
                        // mirroring the two onClick branches above.
                        Icon(
                            if (capturedImage.value == null) Icons.Default.Close else Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        },
        containerColor = Color.Black
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.Black)
        ) {
            // Priority order: a preview always wins, then the permission prompt (only on devices
            // with a camera), then the capture view, which also serves devices without a camera.
            if (capturedImage.value != null) {
                OcrResultView(
                    bitmap = capturedImage.value,
                    state = uiState,
                    onWordClick = viewModel::searchWord,
                    onRetake = {
                        capturedImage.value = null
                        viewModel.resetResult()
                    }
                )
            } else if (hasCamera && !hasCameraPermission.value) {
                // isGranted is re-read right after request() returns; the request callback then
                // stores the final result in hasCameraPermission.
                PermissionDeniedView(
                    onRequest = {
                        cameraPermission.request()
                        hasCameraPermission.value = cameraPermission.isGranted
                    }
                )
            } else {
                // isBusy combines the shutter-to-bytes gap with recognition in progress, so a new
                // capture cannot start while either is pending.
                CameraCaptureView(
                    isBusy = isCapturing.value || uiState.isProcessing,
                    onBitmap = { bytes ->
                        handleBytes(viewModel, ocrService, isCapturing, capturedImage, bytes)
                    },
                    onPhotoError = {
                        isCapturing.value = false
                        viewModel.showToast("拍照失败，请重试")
                    },
                    onPickGallery = pickImage,
                    onShutter = { isCapturing.value = true },
                )
            }

            // Drawn last inside the Box, so the toast sits above whichever body view is showing.
            uiState.toastMessage?.let { toast ->
                Text(
                    text = toast,
                    color = Color.White,
                    style = AppFont.body.copy(fontSize = 14.sp),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 100.dp)
                        .background(Color.Black.copy(alpha = 0.75f), CircleShape)
                        .padding(horizontal = AppSpacing.lg, vertical = AppSpacing.md)
                )
            }
        }
    }
}

/**
 * Full-screen prompt shown when the device has a camera but permission is missing; its button does
 * nothing itself and delegates to onRequest.
 */
@Composable
private fun PermissionDeniedView(onRequest: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(AppSpacing.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Default.CameraAlt,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = Color.White.copy(alpha = 0.5f),
        )
        Spacer(Modifier.height(AppSpacing.lg))
        Text("需要相机权限", color = Color.White, style = AppFont.heading)
        Spacer(Modifier.height(AppSpacing.sm))
        Text(
            "拍照识词功能需要使用相机",
            color = Color.White.copy(alpha = 0.65f),
            style = AppFont.body,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(AppSpacing.xl))
        Button(
            onClick = onRequest,
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
            shape = CircleShape,
        ) {
            Text("授予权限")
        }
    }
}

/**
 * Shows the preview on top, then exactly one of: a spinner while processing, the empty state when
 * no words came back, or the word chips followed by a retake button.
 */
@Composable
private fun OcrResultView(
    bitmap: ImageBitmap?,
    state: OcrUiState,
    onWordClick: (String) -> Unit,
    onRetake: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The caller only passes a non-null bitmap, but the null check lets the view also render
        // without a preview.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.base)
                    .background(Color.DarkGray, RoundedCornerShape(AppRadius.md)),
                contentScale = ContentScale.Fit
            )
        }

        // Checked before the word list, so words left over from an earlier result stay hidden
        // while a new image is processed.
        if (state.isProcessing) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = AppSpacing.xxl),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = Color.White)
                Text("正在识别...", color = Color.White.copy(alpha = 0.8f), style = AppFont.body)
            }
        } else if (state.recognizedWords.isEmpty()) {
            // Also reached when handleBytes sets a preview and then returns early because OCR is
            // unavailable, in which case this view shows the state the view model currently holds.
            EmptyOcrResult(onRetake)
        } else {
            // Scrollable list of recognized word chips.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                // The weight(1f) on this column makes it take the height left after the preview,
                // so a long list scrolls inside it and the retake button stays visible below.
                Text("点击词语查看详情", color = Color.White.copy(alpha = 0.6f), style = AppFont.caption)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
                ) {
                    // Each chip hands its exact word string to onWordClick; navigation does not
                    // happen here but through the matchedWordId effect in OcrScreen.
                    state.recognizedWords.forEach { word ->
                        Surface(
                            modifier = Modifier.clickable { onWordClick(word) },
                            shape = RoundedCornerShape(AppRadius.sm),
                            color = MaterialTheme.colorScheme.surface
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    Icons.Default.Search,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = AppColors.primary
                                )
                                Spacer(Modifier.width(AppSpacing.xs))
                                Text(
                                    word,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = AppFont.body.copy(fontSize = 16.sp)
                                )
                            }
                        }
                    }
                }
            }
            // Only the word-list branch needs this button here, because the empty state draws its
            // own retake button.
            TextButton(
                onClick = onRetake,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = AppSpacing.xxl)
            ) {
                Text("重新选择")
            }
        }
    }
}

/**
 * Empty-result hint whose wording and button label switch on hasCamera between retaking a photo
 * and picking another image.
 */
@Composable
private fun EmptyOcrResult(onRetake: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = AppSpacing.xxl),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Default.TextFields,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Color.White.copy(alpha = 0.4f)
        )
        Text("未识别到日文文字", color = Color.White.copy(alpha = 0.65f), style = AppFont.body)
        Text(
            if (hasCamera) "请确保文字清晰可见后重新拍照" else "请换一张文字清晰的图片",
            color = Color.White.copy(alpha = 0.45f),
            style = AppFont.caption
        )
        TextButton(onClick = onRetake) {
            // Calls the same onRetake as the word-list button, clearing the preview and the
            // result.
            Text(if (hasCamera) "重新拍照" else "重新选择")
        }
    }
}

/**
 * Common sink for camera and gallery bytes; the order of its steps decides what the user sees when
 * decoding fails or OCR is unavailable.
 */
private fun handleBytes(
    viewModel: OcrViewModel,
    ocrService: OcrService,
    isCapturing: MutableState<Boolean>,
    capturedImage: MutableState<ImageBitmap?>,
    bytes: ByteArray
) {
    // Cleared first so the capture view stops being busy even when decoding fails and the function
    // returns early.
    isCapturing.value = false
    val bmp = decodeImageBitmap(bytes)
    // On a failed decode the preview stays null, so the screen remains in capture mode and only a
    // toast is shown.
    if (bmp == null) {
        viewModel.showToast("无法读取图片")
        return
    }
    // The preview is set before the availability check, so the user sees the chosen image in
    // result mode even when recognition cannot run.
    capturedImage.value = bmp
    // Check availability up front and surface a clear hint instead of running
    // the request when OCR is unavailable.
    if (!ocrService.isAvailable()) {
        // Falls back to a fixed message when the service supplies no reason.
        viewModel.showToast(ocrService.unavailableReason ?: "当前设备不支持文字识别")
        return
    }
    // The original bytes, not the decoded bitmap, go to the view model, which then drives
    // isProcessing and recognizedWords.
    viewModel.processImage(bytes)
}
