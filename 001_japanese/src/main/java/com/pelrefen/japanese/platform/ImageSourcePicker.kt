/*
 * Builds a camera-or-gallery chooser and returns the lambda that starts it; two remembered flags
 * decide which dialog appears on the next recomposition. Dialog buttons clear their own flag
 * before opening the gallery, camera or app settings, and camera capture sets the denial flag
 * through its permission callback.
 */
package com.pelrefen.japanese.platform

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelrefen.japanese.AppContainer

/**
 * Camera-or-gallery image picker. Sets up the gallery picker and the camera
 * capture, then returns a single `onTakePhoto` lambda:
 *
 *  - Camera unavailable (camera == null) → straight to gallery, no dialog.
 *  - Camera available → show "拍照 / 从相册" choice dialog.
 *  - Camera capture reports a denied permission → "无法使用相机" dialog
 *    ("去设置" → app settings, "改用相册" → gallery).
 */
@Composable
fun rememberImageSourcePicker(
    title: String,
    onPicked: (PickedImage) -> Unit,
): () -> Unit {
    // Remembered so the flags survive recomposition; each one alone decides whether its dialog is
    // drawn.
    var showChoice by remember { mutableStateOf(false) }
    var showDenied by remember { mutableStateOf(false) }

    // Set up the gallery picker and camera capture before any dialogs; a cancelled pick (null)
    // never reaches onPicked.
    val gallery = rememberImagePicker { it?.let(onPicked) }
    // Kept in remember with no keys, so rememberImageCapture receives the same lambda instance on
    // every recomposition.
    val onPermissionDenied = remember { { showDenied = true } }
    val camera = rememberImageCapture({ it?.let(onPicked) }, onPermissionDenied)

    // Source-choice dialog (拍照 / 从相册).
    if (camera != null && showChoice) {
        // Each button clears showChoice before launching its source, so the dialog is already
        // closed when the camera or picker opens.
        AlertDialog(
            onDismissRequest = { showChoice = false },
            title = { Text(title) },
            confirmButton = {
                TextButton(onClick = { showChoice = false; camera() },
                    content = { Text("拍照") })
            },
            dismissButton = {
                TextButton(onClick = { showChoice = false; gallery() },
                    content = { Text("从相册") })
            },
        )
    }

    // Inline denial dialog.
    if (showDenied) {
        // Does not depend on showChoice, so it can appear after the choice dialog has closed;
        // "去设置" only opens settings and does not retry the camera.
        AlertDialog(
            onDismissRequest = { showDenied = false },
            title = { Text("无法使用相机") },
            text = { Text("相机权限未开启，可前往设置开启，或改用相册选择图片。") },
            confirmButton = {
                TextButton(onClick = {
                    showDenied = false; AppContainer.instance.actions.openAppSettings()
                }, content = { Text("去设置") })
            },
            dismissButton = {
                TextButton(onClick = { showDenied = false; gallery() },
                    content = { Text("改用相册") })
            },
        )
    }

    // Return the single take-photo lambda.
    return {
        // This lambda is created anew on each recomposition, so it reads the camera value from the
        // composition that produced it.
        when {
            camera == null -> gallery()   // camera unavailable → straight to gallery
            else -> showChoice = true
        }
    }
}
