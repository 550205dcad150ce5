/*
 * The OCR screen's capture area on desktop. A desktop has no camera preview here, so the area
 * asks for a picture file instead and shows a spinner while one is being read.
 */
package com.pelrefen.japanese.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun CameraCaptureView(
    isBusy: Boolean,
    onBitmap: (ByteArray) -> Unit,
    onPhotoError: () -> Unit,
    onPickGallery: () -> Unit,
    onShutter: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (isBusy) {
            CircularProgressIndicator(color = Color.White)
        } else {
            Text("选一张含日文的图片，识别其中的单词", color = Color.White)
            Button(onClick = onPickGallery) { Text("选择图片") }
        }
    }
}
